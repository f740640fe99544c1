/*
 * Drives a native TTS engine: it stores a configuration, initializes the engine, starts synthesis
 * of one text at a time, and streams the returned 16-bit mono PCM blocks into an AudioTrack on a
 * dedicated IO thread, reporting first audio, completion or error to a SpeakCallback. Native
 * results are posted to that thread tagged with the current generation, and each call that starts,
 * ends or resets a session increments generation, so work still queued for an older session is
 * dropped. Calls go in the order updateConfig, initNative, then speak, with stopNative to
 * interrupt and release to shut down; after release the instance stays closed. A process-wide flag
 * lets at most one instance have a native start under way at a time.
 */
package com.example.rtczipformer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.system.Os;

import com.qualcomm.qti.voice.assist.tts.sdk.TTSResultCallback;
import com.qualcomm.tts.TTSConfig;
import com.qualcomm.tts.TTSNative;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AppLogger;
import unnamed.DebugLog;
import unnamed.TtsConfigKey;

public final class TtsManager {

    /** Events of one speak call, from the IO thread. */
    public interface SpeakCallback {
        void onFirstAudio(long ttfaMs);

        /** The whole text has been played: its audio time, PCM bytes and sample rate. */
        void onDone(long durationMs, long pcmBytes, int sampleRate);

        void onError(String message);
    }

    /**
     * Shared by every instance. The speak call that wins compareAndSet sets it, and
     * clearSessionState clears it only for the instance whose ownsNativeStart is set, so another
     * manager's cleanup cannot release it.
     */
    public static final AtomicBoolean nativeStartInProgress = new AtomicBoolean(false);
    /**
     * Counts words as letter runs with at most one inner apostrophe: "It's a test" counts 3, and
     * "rock'n'roll" counts 2.
     */
    public static final Pattern WORD_PATTERN =
            Pattern.compile("[A-Za-z]+(?:'[A-Za-z]+)?");


    /* ===== 基础 ===== */
    public final Object lock = new Object();

    public final AudioManager audioManager;
    public final HandlerThread ioThread;
    public final Handler handler;
    public final TTSNative nativeTts;
    public final TTSResultCallback resultCallback;

    /* ===== 音频 ===== */
    public volatile int sessionId;
    public AudioTrack audioTrack;
    /**
     * Copy of all PCM written in the current session, reset together with the track.
     */
    public final ByteArrayOutputStream pcmBuffer = new ByteArrayOutputStream();
    /**
     * Set as soon as a native block arrives and cleared by clearSessionState; speak refuses to
     * start while it is set.
     */
    public volatile boolean receivingData;

    /* ===== 同步核心 ===== */
    public volatile long generation;
    public volatile int chunkIndex;
    public volatile long lastAudioTime;
    public volatile String pendingText;
    public volatile boolean playbackDone;

    /* ===== 统计 ===== */
    public volatile long speakStartTime;   // 调 nativeTts.start() 的时间
    public volatile int audioChunkCount;
    /**
     * Blocks posted but not yet handled; incremented on the native callback thread and decremented
     * by playAudio.
     */
    public volatile int pendingAudioCount;
    public volatile long audioBytes;

    /* ===== 状态 ===== */
    public volatile boolean initialized;
    /**
     * Set by deinitNative and release. Once it is true, initNative refuses, isReady is false and
     * getStateName skips the native query.
     */
    public volatile boolean closed;
    /**
     * Together with audioStarted and ownsNativeStart, this is read and written only inside
     * synchronized (lock), because both the calling thread and the IO thread touch these flags.
     */
    public boolean speakInFlight;
    public boolean audioStarted;
    public boolean ownsNativeStart;
    public volatile int wordCount;
    /**
     * Time of the last native stop issued by stopNative, or 0; waitForCooldown keeps the next
     * start at least 150 ms after it.
     */
    public volatile long nextStartNotBefore;
    /**
     * Cleared by any explicit stop, by a successful initNative and by deinitNative.
     */
    public volatile boolean terminalCleanupPending;

    public volatile String modelPath = "";
    public volatile String language = "";
    public volatile String audioEncoding = "";
    public volatile String speechRate = "";
    public volatile String pitch = "";
    public volatile String volumeGain = "";
    public volatile String sampleRate = "";

    /**
     * Listener of the running session. playAudio and the error path read it before finishSession
     * clears it.
     */
    public volatile SpeakCallback currentListener;

    /* ===== 构造 ===== */

    public TtsManager(Context context) {
        audioManager = context.getSystemService(AudioManager.class);

        // Each instance starts its own IO thread, which runs until release; the result callback
        // created below is registered with the engine only by a successful initNative.
        ioThread = new HandlerThread("TTS_IO_Thread");
        ioThread.start();
        handler = new Handler(ioThread.getLooper());

        nativeTts = new TTSNative();
        resultCallback = new TTSResultCallback() {
            @Override
            public void onResult(byte[] audio, boolean isLast) {
                onNativeAudio(audio, isLast);
            }

            @Override
            public void onError(int errorCode) {
                onNativeError(errorCode);
            }
        };

    }

    /* ================= 初始化 ================= */


    public void updateConfig(String language, String modelPath, String audioEncoding,
                             String speechRate, String pitch, String volumeGain, String sampleRate) {
        // Values are only stored here. They reach the engine when initNative builds its TTSConfig,
        // and sampleRate is also parsed for every AudioTrack.
        AppLogger.verbose("TTSManager", "updateTTSConfig lang=" + language + ", modelPath=" + modelPath
                + ", audioEncoding=" + audioEncoding + ", speechRate=" + speechRate
                + ", pitch=" + pitch + ", volumeGain=" + volumeGain + ", sampleRate=" + sampleRate);
        this.language = language;
        this.modelPath = modelPath;
        this.audioEncoding = audioEncoding;
        this.speechRate = speechRate;
        this.pitch = pitch;
        this.volumeGain = volumeGain;
        this.sampleRate = sampleRate;
    }

    public boolean initNative(String runtimeDir) {
        if (closed) {
            AppLogger.error("TTSManager", "init skipped because TTS manager is closed");
            return false;
        }
        // runtimeDir must end with a separator, because "cdsp/" is appended to it directly.
        configureAdspPath(runtimeDir);

        TTSConfig config = new TTSConfig.Builder()
                .put(TtsConfigKey.MODEL_PATH, modelPath) // 传入的是具体模型的绝对路径
                .put(TtsConfigKey.LANGUAGE, language)
                .put(TtsConfigKey.AUDIO_ENCODING, audioEncoding)
                .put(TtsConfigKey.SPEECH_RATE, speechRate)
                .put(TtsConfigKey.PITCH, pitch)
                .put(TtsConfigKey.VOLUME_GAIN, volumeGain)
                .put(TtsConfigKey.SAMPLE_RATE, sampleRate)
                .build();
        nativeTts.setDebuggable(true);
        TTSNative.Result ret = nativeTts.init(config);
        TTSNative.State state = nativeTts.getState();
        AppLogger.verbose("TTSManager", "TTS native init ret=" + ret + ", state=" + state);

        // A failed init may leave the engine in START or INIT, so the engine is stepped back down
        // before failure is reported.
        if (ret != TTSNative.Result.TTS_SUCCESS) {
            initialized = false;
            recoverAfterFailedInit(state);
            return false;
        }
        nativeTts.registerResultCallback(resultCallback);

        // Success counts only when the engine reports INIT or START; a fresh init also forgets any
        // pending cleanup and cooldown.
        initialized = isActiveState(state);
        terminalCleanupPending = false;
        nextStartNotBefore = 0;
        return initialized;
    }

    public boolean isReady() {
        return !closed && initialized && isActiveState(nativeTts.getState());
    }

    public static boolean isActiveState(TTSNative.State state) {
        return state == TTSNative.State.INIT || state == TTSNative.State.START;
    }

    /**
     * Exports ADSP_LIBRARY_PATH, overwriting any previous value; a failure is only logged, and
     * init continues.
     */
    public final void configureAdspPath(String runtimeRoot) {
        try {
            String adspLibPath = runtimeRoot + "cdsp/";
            Os.setenv("ADSP_LIBRARY_PATH", adspLibPath, true);
            AppLogger.verbose("TTSManager", "ADSP_LIBRARY_PATH=" + adspLibPath);
        } catch (Exception e) {
            AppLogger.error("TTSManager", "Exception with TTS. Cannot configure ADSP library path.", e);
        }
    }

    /* ================= TTS 播放 ================= */

    public boolean speak(String text, SpeakCallback listener) {

        synchronized (lock) {
            // Admission is decided under lock in this order: previous session still active, engine
            // not ready, native state that cannot be normalized, another instance mid-start. Only
            // success at the last check takes the global flag, so earlier refusals leave the flag
            // alone.
            if (speakInFlight || receivingData || sessionId != 0) {
                AppLogger.error("TTSManager", "speak skipped because previous TTS playback is still active, state=" + getStateName()
                        + ", receivingData=" + receivingData + ", sessionId=" + sessionId);
                return false;
            }
            if (!isReady()) {
                AppLogger.error("TTSManager", "speak skipped because TTS state is not startable: " + getStateName());
                currentListener = null;
                return false;
            }
            // May issue a native stop and sleep for up to 150 ms while holding lock.
            if (!normalizeNativeState()) {
                AppLogger.error("TTSManager", "speak skipped because TTS state could not be normalized: " + getStateName());
                currentListener = null;
                return false;
            }
            if (!nativeStartInProgress.compareAndSet(false, true)) {
                AppLogger.error("TTSManager", "speak skipped because native TTS start is already in progress");
                currentListener = null;
                return false;
            }
            // The global flag stays taken for the whole session. clearSessionState gives it back
            // when the session finishes, fails or is stopped, so no other manager can start in the
            // meantime.
            ownsNativeStart = true;
            speakInFlight = true;
            audioStarted = false;

            currentListener = listener;
            // A new generation turns any block still queued from an earlier session into a no-op.
            generation++;
            // A non-zero session id marks a session in progress until finishSession, resetSession
            // or a failed start sets it back to 0; the AudioTrack is created with this id.
            sessionId = audioManager.generateAudioSessionId();
            wordCount = countWords(text);
            receivingData = false;
            playbackDone = false;

            // === 统计初始化 ===
            speakStartTime = SystemClock.elapsedRealtime();
            audioChunkCount = 0;
            pendingAudioCount = 0;
            audioBytes = 0;
        }

        if (DebugLog.isEnabled()) {
            DebugLog.log("native.start 调用 ttsNative.start(), chars=" + (text == null ? 0 : text.length())
                    + ", speechRate=" + speechRate + ", pitch=" + pitch
                    + ", volumeGain=" + volumeGain + ", sampleRate=" + sampleRate);
        }
        try {
            // start is called outside lock, so native results arriving on another thread can post
            // work while it runs.
            TTSNative.Result ret = nativeTts.start(text);

            if (ret != TTSNative.Result.TTS_SUCCESS) {
                TTSNative.State state = nativeTts.getState();
                // A non-success result with the engine already in START is treated as a started
                // session, and its state stays set for the audio callbacks.
                if (state == TTSNative.State.START) {
                    AppLogger.error("TTSManager", "native start returned " + ret + " but engine is START; waiting for audio callbacks");
                    return true;
                }
                AppLogger.error("TTSManager", "native start rejected, ret=" + ret + ", state=" + state);
                sessionId = 0;
                clearSessionState();
                return false;
            }
        } catch (RuntimeException | Error e) {
            // Session state, including the global start flag, is cleared before the exception
            // propagates, so a later speak is not blocked.
            sessionId = 0;
            clearSessionState();
            throw e;
        }
        return true;
    }

    public static int countWords(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int count = 0;
        Matcher matcher = WORD_PATTERN.matcher(text);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /* ================= 音频回调 ================= */

    /**
     * Native thread: the PCM block is played on the IO thread. Work of an older session (its
     * generation no longer current) is dropped there.
     */
    public final void onNativeAudio(byte[] audio, boolean isLast) {
        // generation is read on the native thread, so each block belongs to whichever session is
        // current when it arrives.
        long expected = generation;
        receivingData = true;
        pendingAudioCount++;
        handler.post(() -> playAudio(expected, audio, isLast));
    }

    public final void onNativeError(int errorCode) {
        long expected = generation;
        handler.post(() -> {
            if (expected != generation) return;
            // The listener is read before finishSession clears currentListener, so the error still
            // reaches it.
            SpeakCallback listener = currentListener;
            AppLogger.error("TTSManager", "native TTS error=" + errorCode);
            finishSession();
            if (listener != null) listener.onError("native TTS error " + errorCode);
        });
    }

    public final void playAudio(long expected, byte[] audio, boolean isLast) {
        pendingAudioCount--;
        if (expected != generation) return;
        SpeakCallback listener = currentListener;
        // Rate from the configured string, or 44100 when it does not parse.
        int rate = parseSampleRate();
        if (audio != null && audio.length > 0) {
            // The buffer holds at least 200 ms of 16-bit mono audio: at 44100 Hz that is 44100 / 5
            // * 2 = 17640 bytes, or the platform minimum if that is larger.
            if (audioTrack == null) {
                int minBuffer = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(rate)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .build())
                        .setBufferSizeInBytes(Math.max(minBuffer, rate / 5 * 2))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setSessionId(sessionId)
                        .build();
                audioTrack.play();
            }
            // All blocks run on this single thread, so they are written to the track in the order
            // they were posted.
            audioTrack.write(audio, 0, audio.length);
            pcmBuffer.write(audio, 0, audio.length);
            audioBytes += audio.length;
            audioChunkCount++;
            chunkIndex++;
            lastAudioTime = SystemClock.elapsedRealtime();
            boolean first;
            synchronized (lock) {
                // Checked under lock because speak resets audioStarted on the caller's thread.
                // Only the first block of a session reports first audio, timed from
                // speakStartTime.
                first = !audioStarted;
                audioStarted = true;
            }
            if (first && listener != null) {
                listener.onFirstAudio(lastAudioTime - speakStartTime);
            }
        }
        if (!isLast) return;
        // Two bytes per mono 16-bit frame. For example, 88200 bytes are 44100 frames, which is one
        // second at 44100 Hz, so the wait lasts at most 2 s; it ends early when the head reaches
        // the last frame or generation changes, as after stopNative.
        long frames = audioBytes / 2;
        AudioTrack track = audioTrack;
        // The written tail plays out before the session ends, up to its own length plus 1 s.
        long deadline = SystemClock.elapsedRealtime() + frames * 1000L / rate + 1000L;
        // The IO thread sleeps here in 20 ms steps, so nothing else posted to it runs until the
        // wait ends.
        while (track != null && expected == generation && track.getPlaybackHeadPosition() < frames
                && SystemClock.elapsedRealtime() < deadline) {
            SystemClock.sleep(20);
        }
        // A stop during the wait skips completion, and no onDone is sent.
        if (expected != generation) return;
        long bytes = audioBytes;
        playbackDone = true;
        finishSession();
        // The listener was captured on entry, before finishSession cleared currentListener, so
        // onDone still reaches it.
        if (listener != null) listener.onDone(bytes / 2 * 1000L / rate, bytes, rate);
    }

    /** Ends the session after its last audio; the native engine is stopped before the next start. */
    public final void finishSession() {
        terminalCleanupPending = true;
        // Incrementing generation drops any blocks of this session that are still queued.
        generation++;
        sessionId = 0;
        releaseAudioTrack();
        clearSessionState();
    }

    /**
     * The initial empty string and any non-numeric value fall back to 44100; a null value does
     * too, because trim throws a RuntimeException.
     */
    public final int parseSampleRate() {
        try {
            return Integer.parseInt(sampleRate.trim());
        } catch (RuntimeException e) {
            return 44100;
        }
    }

    /* ================= AudioTrack ================= */

    public final void releaseAudioTrack() {
        // The field is cleared first, so the next non-empty block creates a new track.
        AudioTrack track = audioTrack;
        audioTrack = null;
        releaseTrack(track);
        pcmBuffer.reset();
    }

    /**
     * An IllegalStateException from release is logged and ignored; other exceptions propagate.
     */
    public static void releaseTrack(AudioTrack track) {
        if (track == null) return;
        try {
            track.release();
        } catch (IllegalStateException e) {
            AppLogger.warning("TTSManager", "TTS AudioTrack release ignored because track was already released", e);
        }
    }

    /* ================= 停止 ================= */

    public void stopNative() {
        // resetSession runs first, so queued playback is dropped and the wait loop in playAudio
        // exits before the engine is stopped.
        resetSession();
        boolean stopped = false;
        try {
            // A native stop is sent only from START; in any other state nothing is sent.
            if (!closed && nativeTts.getState() == TTSNative.State.START) {
                AppLogger.verbose("TTSManager", "native stop ret=" + nativeTts.stop());
                stopped = true;
            } else {
                AppLogger.verbose("TTSManager", "native stop skipped, state=" + getStateName());
            }
        } finally {
            terminalCleanupPending = false;
            // Only a real stop starts the 150 ms cooldown before the next start.
            nextStartNotBefore = stopped ? SystemClock.elapsedRealtime() : 0;
            // This also frees the global start flag if this instance holds it.
            clearSessionState();
        }
    }

    /**
     * Removes every queued message on the IO thread, including pending blocks and error reports,
     * then queues the track release there so the AudioTrack is touched only from that thread. A
     * playAudio call already running continues until it sees the new generation.
     */
    public final void resetSession() {
        generation++;
        sessionId = 0;
        chunkIndex = 0;
        lastAudioTime = 0;
        wordCount = 0;
        handler.removeCallbacksAndMessages(null);
        handler.post(this::releaseAudioTrack);
    }

    public final void clearSessionState() {
        synchronized (lock) {
            currentListener = null;
            receivingData = false;
            pendingText = null;
            playbackDone = false;
            speakInFlight = false;
            audioStarted = false;
            if (ownsNativeStart) {
                ownsNativeStart = false;
                nativeStartInProgress.set(false);
            }
        }
    }

    /**
     * Stops any session and deinitializes only from INIT. The instance is marked closed even if a
     * native call throws, and initNative returns false afterwards.
     */
    public void deinitNative() {
        if (closed) {
            return;
        }
        try {
            stopNative();
            TTSNative.State state = nativeTts.getState();
            if (state == TTSNative.State.INIT) {
                TTSNative.Result ret = nativeTts.deinit();
                AppLogger.verbose("TTSManager", "native deInit ret=" + ret);
            } else {
                AppLogger.verbose("TTSManager", "native deInit skipped, state=" + getStateName());
            }
        } finally {
            initialized = false;
            terminalCleanupPending = false;
            nextStartNotBefore = 0;
            closed = true;
        }
    }

    public String getStateName() {
        if (closed) {
            return "closed";
        }
        TTSNative.State state = nativeTts.getState();
        return state == null ? "null" : state.name();
    }

    /**
     * Steps the engine down from START to INIT and then deinitializes, as far as the reported
     * state allows. Any error is logged and swallowed, so initNative still returns false normally.
     */
    public final void recoverAfterFailedInit(TTSNative.State firstState) {
        try {
            TTSNative.State state = firstState;
            if (state == TTSNative.State.START) {
                TTSNative.Result stopRet = nativeTts.stop();
                AppLogger.error("TTSManager", "native stop after failed init ret=" + stopRet);
                state = nativeTts.getState();
            }
            if (state == TTSNative.State.INIT) {
                TTSNative.Result deinitRet = nativeTts.deinit();
                AppLogger.error("TTSManager", "native deInit after failed init ret=" + deinitRet);
            }
        } catch (Throwable e) {
            AppLogger.warning("TTSManager", "native reset after failed init failed", e);
        }
    }

    /**
     * In the normal case (no pending cleanup and not in START) this only waits out the cooldown.
     * Otherwise the engine is stopped first and initialized is re-evaluated from the resulting
     * state; a throwing stop marks the manager not initialized and refuses the start.
     */
    public final boolean normalizeNativeState() {
        TTSNative.State state = nativeTts.getState();
        boolean cleanupPending = terminalCleanupPending;
        if (!cleanupPending && state != TTSNative.State.START) {
            return waitForCooldown();
        }
        try {
            AppLogger.verbose("TTSManager", "normalizing native TTS before speak, state=" + state
                    + ", terminalCleanupPending=" + cleanupPending);
            TTSNative.Result stopRet = nativeTts.stop();
            terminalCleanupPending = false;
            TTSNative.State nextState = nativeTts.getState();
            AppLogger.verbose("TTSManager", "native stop before speak ret=" + stopRet + ", state=" + nextState);
            initialized = isActiveState(nextState);
            return initialized && waitForCooldown();
        } catch (Throwable e) {
            AppLogger.warning("TTSManager", "native stop before speak failed", e);
            initialized = false;
            return false;
        }
    }

    // 距上次 native stop 不足 150ms 时等待剩余时间
    public final boolean waitForCooldown() {
        long notBefore = nextStartNotBefore;
        if (notBefore <= 0) {
            return true;
        }
        // For example, a stop at 10000 ms and a call at 10100 ms give a 50 ms sleep. An interrupt
        // restores the flag and returns false, so speak refuses the start.
        long delayMs = 150L - (SystemClock.elapsedRealtime() - notBefore);
        if (delayMs <= 0) {
            return true;
        }
        try {
            AppLogger.verbose("TTSManager", "waiting " + delayMs + " ms before next native TTS start");
            Thread.sleep(delayMs);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * deinitNative runs first, so the engine is stopped while the IO thread still exists;
     * quitSafely then ends the thread after messages already due, and the finally block applies
     * even if deinit throws.
     */
    public void release() {
        try {
            deinitNative();
        } finally {
            closed = true;
            initialized = false;
            ioThread.quitSafely();
        }
    }

}
