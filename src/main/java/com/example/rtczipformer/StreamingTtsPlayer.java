/*
 * Queues text chunks for speech and plays them one at a time through a TtsManager, after rewriting
 * each chunk's punctuation and spacing for either Latin or CJK text. speak normalizes and enqueues
 * a chunk, and speakNext polls the queue and starts the manager. The manager's IO-thread callbacks
 * come back through onChunkAudio, onChunkDone and onChunkFailed, and each of these ends or
 * advances the current chunk and calls speakNext again. All chunk state (queue, speaking flag,
 * current listener, timings) is changed under this object's monitor, so callbacks and calls from
 * other threads are serialized. ensureInitialized must succeed before anything is played, and
 * release or deinitialize tear the manager down so that the next ensureInitialized builds a new
 * one.
 */
package com.example.rtczipformer;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

import unnamed.AnalyticsLogger;
import unnamed.AppLogger;
import unnamed.AudioEncoding;
import unnamed.DebugLog;

public final class StreamingTtsPlayer implements SpeechEngine {

    public final Context context;
    public final String language;
    public final String modelName;
    public final File ttsDir;
    public final File runtimeDir;
    
    /**
     * Replaced after each release or failed init: releaseManager nulls it and getOrCreateManager
     * builds a fresh one, because a released TtsManager stays closed and refuses initNative.
     */
    public TtsManager ttsManager;
    /**
     * FIFO of normalized chunks waiting behind the one being spoken, changed only under this
     * object's monitor.
     */
    public final Queue<SpeakChunk> pendingChunks = new ArrayDeque<>();
    /**
     * Set by a successful ensureInitialized and cleared by releaseManager, or by stop when the
     * manager is no longer ready afterwards; speakNext abandons chunks while it is false.
     */
    public boolean initialized;
    public volatile boolean preservePunctuation;
    /**
     * Listener of the chunk being spoken. The onChunk callbacks use it to recognize events of the
     * current chunk, and stop uses it to report the interrupted chunk.
     */
    public PlaybackListener currentCallback;
    /**
     * Elapsed-realtime start of the current chunk, or 0 when idle; stop uses it to report how long
     * the chunk ran.
     */
    public long chunkStartTime;
    /**
     * Time to first audio of the latest chunk that produced sound; playbackMs below holds the
     * audio duration the manager reported for the latest finished chunk.
     */
    public long synthLatencyMs;
    public long playbackMs;
    public long chunkOffset;
    public long initDurationMs;
    public boolean audioStarted;
    /**
     * True from the moment speakNext starts a chunk until the chunk is done, failed, abandoned or
     * stopped; speak only starts the queue when this is false.
     */
    public boolean speaking;

    public StreamingTtsPlayer(Context context, String language, String modelName) {
        this.context = context.getApplicationContext();
        this.ttsManager = new TtsManager(this.context);
        this.language = language;
        this.modelName = modelName;
        // ensureInitialized expects the model file directly in tts/ and libtts_impl_skel.so in
        // qnn_runtime/cdsp/, both under the app's files dir.
        this.ttsDir = new File(this.context.getFilesDir(), "tts");
        this.runtimeDir = new File(this.context.getFilesDir(), "qnn_runtime");
    }

    @Override
    public synchronized void setPreservePunctuation(boolean preservePunctuation) {
        this.preservePunctuation = preservePunctuation;
    }

    /**
     * Returns true when there was anything to tear down. The constructor creates a manager, so the
     * first call returns true; a second call, with the manager gone and initialized cleared,
     * returns false.
     */
    @Override
    public boolean deinitialize() {
        synchronized (this) {
            if (initialized || ttsManager != null) {
                AnalyticsLogger.logEvent("melo_tts", "deinit.before", "model=" + modelName);
                pendingChunks.clear();
                speaking = false;
                currentCallback = null;
                chunkStartTime = 0L;
                audioStarted = false;
                chunkOffset = 0L;
                releaseManager("deinit");
                AnalyticsLogger.logEvent("melo_tts", "deinit.after", "model=" + modelName);
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean isPlaybackActive() {
        // True while a chunk is playing or more are queued; the preservePunctuation flag plays no part.
        return speaking || !pendingChunks.isEmpty();
    }

    /**
     * The manager's own check is required too, so a native engine that has left its INIT or START
     * state reads as not ready even while initialized is still true.
     */
    @Override
    public synchronized boolean isReady() {
        return initialized && ttsManager != null && ttsManager.isReady();
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized long getInitDurationMs() {
        return initDurationMs;
    }

    public synchronized long getSynthLatencyMs() {
        return synthLatencyMs;
    }

    public synchronized long getPlaybackMs() {
        return playbackMs;
    }

    /**
     * The field and flag are cleared before release is called, so even a throwing release leaves
     * the player without a manager and the next ensureInitialized creates a new one. Failures are
     * logged and not rethrown.
     */
    public final void releaseManager(String reason) {
        TtsManager manager = ttsManager;
        ttsManager = null;
        initialized = false;
        if (manager == null) {
            return;
        }
        try {
            manager.release();
        } catch (Throwable throwable) {
            AppLogger.warning("StreamingTtsPlayer", "TTS manager release failed, reason=" + reason, throwable);
            AnalyticsLogger.logEvent("melo_tts", "manager.release.failed", "reason=" + reason + ", error=" + errorMessage(throwable));
        }
    }

    /**
     * Drops a chunk that will not be played. Its listener gets onPlaybackStarted with 0 ms, and
     * the per-chunk state returns to idle so the following speakNext call can start the next
     * chunk.
     */
    public final void abandonChunk(SpeakChunk chunk) {
        PlaybackListener callback = chunk.callback;
        if (callback != null) {
            callback.onPlaybackStarted(0L);
        }
        speaking = false;
        currentCallback = null;
        chunkStartTime = 0L;
        audioStarted = false;
        chunkOffset = 0L;
    }

    /**
     * ensureInitialized uses this to rebuild a manager that releaseManager discarded; the new
     * manager starts its own IO thread.
     */
    public final TtsManager getOrCreateManager() {
        if (ttsManager == null) {
            ttsManager = new TtsManager(context);
        }
        return ttsManager;
    }

    /**
     * Unlike stop, this notifies no listener: queued chunks and the playing chunk are dropped
     * silently before the manager is torn down.
     */
    @Override
    public synchronized void release() {
        AnalyticsLogger.logEvent("melo_tts", "release.before", "model=" + modelName + ", initialized=" + initialized);
        pendingChunks.clear();
        speaking = false;
        currentCallback = null;
        chunkStartTime = 0L;
        audioStarted = false;
        chunkOffset = 0L;
        releaseManager("release");
        AnalyticsLogger.logEvent("melo_tts", "release.after", "model=" + modelName);
    }

    @Override
    public synchronized void ensureInitialized() {
        TtsManager manager = getOrCreateManager();
        // Already usable: the reported init time is 0 because nothing had to be loaded.
        if (initialized && manager.isReady()) {
            initDurationMs = 0L;
            return;
        }
        // Initialized but no longer ready: the old manager is released and a new one is built,
        // because a released manager stays closed.
        if (initialized) {
            AppLogger.verbose("StreamingTtsPlayer", "TTS runtime requires reinitialization, state=" + manager.getStateName());
            AnalyticsLogger.logEvent("melo_tts", "reinit.release.before", "model=" + modelName);
            releaseManager("reinit");
            AnalyticsLogger.logEvent("melo_tts", "reinit.release.after", "model=" + modelName);
            manager = getOrCreateManager();
        }

        long startedAt = SystemClock.elapsedRealtime();
        // Both files are checked before any native call, so a missing asset fails with its
        // absolute path.
        File model = new File(ttsDir, modelName);
        if (!model.exists()) {
            throw new IllegalStateException("Missing TTS model: " + model.getAbsolutePath());
        }
        File skel = new File(new File(runtimeDir, "cdsp"), "libtts_impl_skel.so");
        if (!skel.exists()) {
            throw new IllegalStateException("Missing TTS runtime skel: " + skel.getAbsolutePath());
        }

        // The trailing separators matter. configureAdspPath appends "cdsp/" to runtimeDirPath,
        // which gives the same directory whose skel file was checked above, and the model path
        // becomes ttsDir plus modelName.
        String ttsDirPath = ttsDir.getAbsolutePath() + File.separator;
        String runtimeDirPath = runtimeDir.getAbsolutePath() + File.separator;
        AppLogger.verbose("StreamingTtsPlayer", "ensureInitialized language=" + language + ", model=" + modelName);
        AnalyticsLogger.logEvent("melo_tts", "init.before", "model=" + modelName);
        // The arguments are language, model path, audio encoding (the LINEAR16 ordinal as a
        // string), speech rate, pitch, volume gain and sample rate. The manager only stores them
        // until initNative, and it parses the sample rate string to size its AudioTrack.
        manager.updateConfig(
                language,
                ttsDirPath + modelName,
                String.valueOf(AudioEncoding.LINEAR16.ordinal()),
                "1.0",
                "0",
                "0",
                "44100"
        );
        // On failure the half-initialized manager is discarded before throwing, so initialized
        // stays false and the next call starts from a fresh manager.
        if (!manager.initNative(runtimeDirPath)) {
            String state = manager.getStateName();
            AnalyticsLogger.logEvent("melo_tts", "init.failed", "model=" + modelName + ", state=" + state);
            releaseManager("init.failed");
            throw new IllegalStateException("TTS init failed, state=" + state);
        }
        initialized = true;
        initDurationMs = SystemClock.elapsedRealtime() - startedAt;
        AnalyticsLogger.logEvent("melo_tts", "init.after", "model=" + modelName + ", durationMs=" + initDurationMs);
    }

    @Override
    public synchronized boolean speak(String text, PlaybackListener listener) {
        // Blank text is refused without touching the queue. The same happens below when
        // normalization strips everything: for example "!!" and "..." both normalize to an empty
        // string.
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        String originalText = text.trim();
        String normalizedText = normalizeText(originalText);
        if (DebugLog.isEnabled()) {
            DebugLog.log("normalize[保留停顿标点]: 归一化前=\"" + originalText + "\" (len=" + originalText.length() + ")");
            DebugLog.log("normalize[保留停顿标点]: 送入native=\"" + normalizedText + "\" (len=" + normalizedText.length() + ")"
                    + (originalText.equals(normalizedText) ? " [未改动]" : " [标点已被改写/删除]"));
        }
        if (normalizedText.isEmpty()) {
            return false;
        }
        if (!originalText.equals(normalizedText)) {
            AppLogger.verbose("StreamingTtsPlayer", "normalized TTS text from=" + originalText + ", to=" + normalizedText);
        }

        // The chunk is queued and speak returns true even before initialization; in that case
        // speakNext abandons it and reports onPlaybackStarted(0) to its listener.
        pendingChunks.add(new SpeakChunk(normalizedText, listener));
        AppLogger.verbose("StreamingTtsPlayer", "enqueue chunk length=" + normalizedText.length()
                + ", pending=" + pendingChunks.size()
                + ", text=" + normalizedText);

        // The queue is only started when idle. Otherwise onChunkDone or onChunkFailed picks this
        // chunk up when the current one ends.
        if (!speaking) {
            speakNext();
        }
        return true;
    }

    @Override
    public synchronized void stop() {
        AnalyticsLogger.logEvent("melo_tts", "stop.before", "speaking=" + speaking + ", pending=" + pendingChunks.size());
        // Queued chunks are dropped without any listener call; only the chunk being spoken is
        // reported below.
        pendingChunks.clear();
        if (!speaking) {
            AnalyticsLogger.logEvent("melo_tts", "stop.after", "alreadyIdle=true");
            return;
        }

        PlaybackListener callback = currentCallback;
        // Elapsed time of the interrupted chunk. For example, a chunk started at 5000 ms and
        // stopped at 6200 ms gives 1200.
        long durationMs = chunkStartTime == 0L
                ? 0L
                : SystemClock.elapsedRealtime() - chunkStartTime;
        speaking = false;
        currentCallback = null;
        chunkStartTime = 0L;
        audioStarted = false;
        chunkOffset = 0L;
        // After stopNative, initialized follows the manager's readiness, so an engine left outside
        // INIT/START makes later chunks be abandoned until ensureInitialized runs again. A
        // throwing stop discards the manager entirely.
        TtsManager manager = ttsManager;
        if (manager != null) {
            try {
                manager.stopNative();
                initialized = manager.isReady();
            } catch (Throwable throwable) {
                AppLogger.warning("StreamingTtsPlayer", "TTS manager stop failed; releasing runtime", throwable);
                AnalyticsLogger.logEvent("melo_tts", "stop.failed", "error=" + errorMessage(throwable));
                releaseManager("stop.failed");
            }
        } else {
            initialized = false;
        }
        // The listener runs after all state is reset and while the monitor is still held, so it
        // may call speak again and start a new queue.
        if (callback != null) {
            callback.onPlaybackStarted(durationMs);
        }
        AnalyticsLogger.logEvent("melo_tts", "stop.after", "durationMs=" + durationMs + ", runtimeReady=" + initialized);
    }

    /**
     * Callers hold the monitor. On rejection the recursion walks the queue: each chunk that cannot
     * start is abandoned and the next one is tried, until one starts or the queue is empty and
     * speaking ends false.
     */
    public final void speakNext() {
        SpeakChunk chunk = pendingChunks.poll();
        if (chunk == null) {
            speaking = false;
            return;
        }

        speaking = true;
        long startedAt = SystemClock.elapsedRealtime();
        currentCallback = chunk.callback;
        chunkStartTime = startedAt;
        audioStarted = false;
        chunkOffset = 0L;
        AppLogger.verbose("StreamingTtsPlayer", "speak chunk length=" + chunk.text.length()
                + ", pending=" + pendingChunks.size()
                + ", text=" + chunk.text);
        if (DebugLog.isEnabled()) {
            DebugLog.log("speak.start 调用native合成, chars=" + chunk.text.length() + ", text=\"" + chunk.text + "\"");
        }
        AnalyticsLogger.logEvent("melo_tts", "speak.before", "chars=" + chunk.text.length() + ", pending=" + pendingChunks.size());
        TtsManager manager = ttsManager;
        // Without an initialized manager the chunk is abandoned and not kept, so text sent before
        // ensureInitialized drains the whole queue.
        if (manager == null || !initialized) {
            AnalyticsLogger.logEvent("melo_tts", "speak.rejected", "chars=" + chunk.text.length() + ", reason=notInitialized");
            abandonChunk(chunk);
            speakNext();
            return;
        }
        // The anonymous callback captures this chunk. Its events arrive on the manager's IO thread
        // and are forwarded to the synchronized onChunk methods, which ignore them once speaking
        // has ended or a chunk with a different listener is current.
        if (!manager.speak(chunk.text, new TtsManager.SpeakCallback() {
            @Override
            public void onFirstAudio(long ttfaMs) {
                onChunkAudio(chunk, ttfaMs);
            }

            @Override
            public void onDone(long durationMs, long pcmBytes, int sampleRate) {
                onChunkDone(chunk, durationMs, pcmBytes, sampleRate);
            }

            @Override
            public void onError(String message) {
                onChunkFailed(chunk, message);
            }
        })) {
            AnalyticsLogger.logEvent("melo_tts", "speak.rejected", "chars=" + chunk.text.length() + ", pending=" + pendingChunks.size());
            // A rejection that leaves the manager not ready discards it, and every remaining chunk
            // is then abandoned. A rejection while the manager is still ready, such as a previous
            // session still active, keeps the manager for the next chunk.
            if (!manager.isReady()) {
                releaseManager("speak.rejected");
            }
            abandonChunk(chunk);
            speakNext();
        }
    }

    /**
     * First audio of the current chunk: reported as time to first token and first audio. A
     * listener that no longer wants the speech stops it here.
     */
    public final synchronized void onChunkAudio(SpeakChunk chunk, long ttfaMs) {
        if (!speaking || currentCallback != chunk.callback) {
            return;
        }
        audioStarted = true;
        synthLatencyMs = ttfaMs;
        PlaybackListener callback = chunk.callback;
        if (callback == null) {
            return;
        }
        // stop runs on the IO thread here. It invalidates the session so that the remaining audio
        // blocks of this chunk are dropped, and the listener receives onPlaybackStarted with the
        // time played so far.
        if (!callback.shouldContinue()) {
            stop();
            return;
        }
        // The same time to first audio goes to onComplete and then to onSynthesized.
        callback.onComplete(ttfaMs);
        callback.onSynthesized(ttfaMs);
    }

    /** The chunk has played out: segment and done are reported, then the next chunk starts. */
    public final synchronized void onChunkDone(SpeakChunk chunk, long durationMs, long pcmBytes, int sampleRate) {
        if (!speaking || currentCallback != chunk.callback) {
            return;
        }
        playbackMs = durationMs;
        PlaybackListener callback = chunk.callback;
        // State is reset before the listener runs, so a speak call made from onProgress or
        // onPrepare starts the next chunk itself; the speaking check below then keeps a second one
        // from starting.
        speaking = false;
        currentCallback = null;
        chunkStartTime = 0L;
        audioStarted = false;
        chunkOffset = 0L;
        AnalyticsLogger.logEvent("melo_tts", "speak.after", "durationMs=" + durationMs + ", pcmBytes=" + pcmBytes);
        if (callback != null) {
            callback.onProgress(durationMs, pcmBytes, sampleRate);
            callback.onPrepare();
        }
        if (!speaking) {
            speakNext();
        }
    }

    /**
     * A native error ends the chunk the same way a rejection does: abandonChunk reports
     * onPlaybackStarted(0) to the listener and the queue moves on.
     */
    public final synchronized void onChunkFailed(SpeakChunk chunk, String message) {
        if (!speaking || currentCallback != chunk.callback) {
            return;
        }
        AnalyticsLogger.logEvent("melo_tts", "speak.failed", "error=" + message);
        abandonChunk(chunk);
        speakNext();
    }

    /**
     * The rule set is chosen by script. For example, "Hi 你好" has 2 ASCII letters and 2 ideographs
     * and takes the English path, while "你好A" has one letter and takes the Chinese path.
     */
    public static String normalizeText(String text) {
        String normalized = text == null ? "" : text.trim();
        if (normalized.isEmpty()) {
            return "";
        }
        if (isMostlyLatin(normalized)) {
            return normalizeForEnglish(normalized);
        }
        return normalizeForChinese(normalized);
    }

    /**
     * Counts code points, not chars, so a supplementary ideograph counts once; digits, spaces and
     * punctuation count for neither side. The result needs at least 2 ASCII letters and no more
     * ideographs than letters.
     */
    public static boolean isMostlyLatin(String text) {
        int latin = 0;
        int cjk = 0;
        int offset = 0;
        while (offset < text.length()) {
            int codePoint = text.codePointAt(offset);
            offset += Character.charCount(codePoint);
            if (isAsciiLetter(codePoint)) {
                latin++;
            } else if (isCjkIdeograph(codePoint)) {
                cjk++;
            }
        }
        return latin >= 2 && latin >= cjk;
    }

    public static boolean isAsciiLetter(int codePoint) {
        return (codePoint >= 'A' && codePoint <= 'Z') || (codePoint >= 'a' && codePoint <= 'z');
    }

    /**
     * Keeps letters, digits and ideographs, collapses whitespace and dashes to single spaces, maps
     * the accepted marks onto English ones and drops every other symbol. For example, "Hello ,
     * world!!" gives "Hello, world!": the space before ',' is removed, the two spaces become one,
     * and the second '!' replaces the first.
     */
    public static String normalizeForEnglish(String text) {
        StringBuilder normalized = new StringBuilder(text.length());
        int index = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            if (Character.isLetterOrDigit(codePoint) || isCjkIdeograph(codePoint)) {
                normalized.appendCodePoint(codePoint);
                continue;
            }
            // Both the ASCII apostrophe and the right single quote become ASCII, so contractions
            // stay one word.
            if (codePoint == '\'' || codePoint == '’') {
                normalized.append('\'');
                continue;
            }
            if (Character.isWhitespace(codePoint)) {
                appendSpace(normalized);
                continue;
            }
            if (isPeriod(codePoint)) {
                appendEnglishPunctuation(normalized, '.');
                continue;
            }
            if (isWeakEnglishPunctuation(codePoint)) {
                appendEnglishPunctuation(normalized, ',');
                continue;
            }
            if (isStrongEnglishPunctuation(codePoint)) {
                appendEnglishPunctuation(normalized, (char) codePoint);
                continue;
            }
            // Dashes separate words instead of vanishing, so "well-known" reads "well known".
            if (codePoint == '-' || codePoint == '–' || codePoint == '—') {
                appendSpace(normalized);
            }
        }
        // trim removes a space left at the end, for example by trailing whitespace or a final
        // dash.
        return normalized.toString().trim();
    }

    /**
     * Checks six code point ranges of ideograph blocks, several of them above U+FFFF. This is why
     * callers pass whole code points instead of chars.
     */
    public static boolean isCjkIdeograph(int codePoint) {
        return (codePoint >= 0x4E00 && codePoint <= 0x9FFF)
                || (codePoint >= 0x3400 && codePoint <= 0x4DBF)
                || (codePoint >= 0x20000 && codePoint <= 0x2A6DF)
                || (codePoint >= 0x2A700 && codePoint <= 0x2B73F)
                || (codePoint >= 0x2B740 && codePoint <= 0x2B81F)
                || (codePoint >= 0x2B820 && codePoint <= 0x2CEAF);
    }

    public static boolean isPeriod(int codePoint) {
        return codePoint == '.';
    }

    public static boolean isStrongEnglishPunctuation(int codePoint) {
        return codePoint == '!' || codePoint == '?' || codePoint == ';';
    }

    public static boolean isWeakEnglishPunctuation(int codePoint) {
        return codePoint == ',' || codePoint == ':' || codePoint == '~' || codePoint == '/';
    }

    /**
     * Pause marks for the Chinese path. toFullWidthWeakPunctuation turns the colon forms into '：',
     * the tilde and ellipsis forms into '。', and the others here into '，'.
     */
    public static boolean isWeakPunctuation(int codePoint) {
        return codePoint == ',' || codePoint == '，' || codePoint == '、'
                || codePoint == ':' || codePoint == '：'
                || codePoint == '~' || codePoint == '～' || codePoint == '…'
                || codePoint == '-' || codePoint == '—';
    }

    public static boolean isStrongPunctuation(int codePoint) {
        return codePoint == '!' || codePoint == '！'
                || codePoint == '?' || codePoint == '？'
                || codePoint == ';' || codePoint == '；';
    }

    /**
     * ASCII '.' counts as a period here; normalizeForChinese has already kept it as a decimal
     * point when it sits between two digits.
     */
    public static boolean isCjkPeriod(int codePoint) {
        return codePoint == 0x3002 || codePoint == '.';
    }

    /**
     * '：' is not in this set, so a mark that follows it is appended instead of replacing it.
     */
    public static boolean isCjkPunctuation(char value) {
        return value == '，' || value == '。' || value == '！' || value == '？' || value == '；';
    }

    /**
     * Never starts the text with a space and never adds a second space in a row.
     */
    public static void appendSpace(StringBuilder value) {
        int length = value.length();
        if (length != 0 && !Character.isWhitespace(value.charAt(length - 1))) {
            value.append(' ');
        }
    }

    /**
     * Removes one trailing space and lets a new mark replace a preceding English mark, so the last
     * mark in a run wins; a mark at the very start of the text is dropped. Because only one space
     * is removed, this relies on appendSpace never leaving two in a row.
     */
    public static void appendEnglishPunctuation(StringBuilder value, char mark) {
        int length = value.length();
        if (length == 0) {
            return;
        }
        char last = value.charAt(length - 1);
        if (Character.isWhitespace(last)) {
            value.setLength(length - 1);
            length = value.length();
            if (length == 0) {
                return;
            }
            last = value.charAt(length - 1);
        }
        if (isEnglishPunctuation(last)) {
            value.setCharAt(length - 1, mark);
        } else {
            value.append(mark);
        }
    }

    public static boolean isEnglishPunctuation(char value) {
        return value == '.' || value == ',' || value == '!' || value == '?' || value == ';';
    }

    /**
     * Same replace-the-last-mark rule for full-width marks, with no space handling, because the
     * Chinese path turns whitespace into '，' through this method.
     */
    public static void appendFullWidthPunctuation(StringBuilder value, char mark) {
        int length = value.length();
        if (length == 0) {
            return;
        }
        if (isCjkPunctuation(value.charAt(length - 1))) {
            value.setCharAt(length - 1, mark);
        } else {
            value.append(mark);
        }
    }

    public static char toFullWidthStrongPunctuation(int codePoint) {
        if (codePoint == '?' || codePoint == '？') {
            return '？';
        }
        if (codePoint == ';' || codePoint == '；') {
            return '；';
        }
        if (codePoint == '!' || codePoint == '！') {
            return '！';
        }
        return '，';
    }

    public static char toFullWidthWeakPunctuation(int codePoint) {
        if (codePoint == ':' || codePoint == '：') {
            return '：';
        }
        if (codePoint == '~' || codePoint == '～' || codePoint == '…') {
            return '。';
        }
        return '，';
    }

    public static String normalizeTextWithFlag(String text, boolean isFirstSegment) {
        return normalizeText(text);
    }

    /**
     * Keeps letters, digits and ideographs, keeps '.' as a decimal point, converts periods and
     * strong and weak marks to full-width ones, and turns whitespace into '，'; every other symbol,
     * apostrophes included, is dropped. For example, "你好, 世界" gives "你好，世界": ',' becomes '，' and
     * the following space replaces it with another '，'.
     */
    public static String normalizeForChinese(String text) {
        StringBuilder normalized = new StringBuilder(text.length());
        int offset = 0;
        while (offset < text.length()) {
            int codePoint = text.codePointAt(offset);
            offset += Character.charCount(codePoint);

            if (Character.isLetterOrDigit(codePoint) || isCjkIdeograph(codePoint)) {
                normalized.appendCodePoint(codePoint);
                continue;
            }
            // A '.' is a decimal point only if a digit was written just before it and a digit
            // comes next in the input. So "3.5" stays as it is, while "3." becomes "3。".
            if (codePoint == '.' && normalized.length() > 0
                    && Character.isDigit(normalized.charAt(normalized.length() - 1))
                    && offset < text.length() && Character.isDigit(text.codePointAt(offset))) {
                normalized.append('.');
                continue;
            }
            if (isCjkPeriod(codePoint)) {
                appendFullWidthPunctuation(normalized, '。');
                continue;
            }
            if (isStrongPunctuation(codePoint)) {
                appendFullWidthPunctuation(normalized, toFullWidthStrongPunctuation(codePoint));
                continue;
            }
            if (isWeakPunctuation(codePoint)) {
                appendFullWidthPunctuation(normalized, toFullWidthWeakPunctuation(codePoint));
                continue;
            }
            // Spaces become pauses: for example, "今天 晴" gives "今天，晴". A space after a full-width
            // mark replaces that mark with '，'.
            if (Character.isWhitespace(codePoint)) {
                appendFullWidthPunctuation(normalized, '，');
            }
        }
        return normalized.toString().trim();
    }

    /**
     * Falls back to the throwable's toString when the message is null or blank, and yields "null"
     * for a null throwable.
     */
    public static String errorMessage(Throwable throwable) {
        String message = throwable == null ? null : throwable.getMessage();
        return message == null || message.trim().isEmpty() ? String.valueOf(throwable) : message;
    }

    /**
     * Pairs normalized text with its listener; the onChunk callbacks compare this listener
     * reference against currentCallback.
     */
    public static final class SpeakChunk {
        public final String text;
        public final PlaybackListener callback;

        public SpeakChunk(String text, PlaybackListener callback) {
            this.text = text;
            this.callback = callback;
        }
    }
}
