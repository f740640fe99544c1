/*
 * Runs voice conversations through static state shared by the whole process. A capture thread
 * reads 20 ms microphone frames and finds utterances by frame loudness, or fills the push-to-talk
 * buffer. Finished utterances go to ASR on asrExecutor, and recognized text becomes a turn on
 * turnExecutor that plans, asks the cloud LLM and speaks the reply in batches. Each queued step
 * captures sessionGeneration and compares it later, so work from a stopped session ends.
 * replyInProgress and speaking keep the microphone ignored during a reply. Most calls read
 * appContext, so bindAppContext must have run first.
 */
package com.example.rtczipformer;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cyrato.gameskill.service.MicrophoneForegroundService;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.AppLogger;
import unnamed.AudioRouting;
import unnamed.CartesiaTtsPlayer;
import unnamed.ChatRequest;
import unnamed.CloudReplyClient;
import unnamed.DeepgramRecognizer;
import unnamed.DeviceCapabilities;
import unnamed.FeatureSwitches;
import unnamed.GameSessionMode;
import unnamed.IntentRouter;
import unnamed.MemoryPromptBuilder;
import unnamed.PlatformMemoryFlow;
import unnamed.QnnSerialCoordinator;
import unnamed.ReplyRouter;
import unnamed.ReplyText;
import unnamed.TtsSpeechTextRewriter;

/**
 * The voice chain: microphone (16 kHz mono PCM16) -> speech detection -> ASR (Deepgram/Doubao in
 * the cloud pipeline, Zipformer on the NPU otherwise) -> intent + memory prompt -> cloud LLM
 * (streamed) -> sentence batches -> TTS (Cartesia/Doubao in the cloud, Melo in the isolated
 * :melo_tts process otherwise). Also speaks proactive text, typed replies, greetings and test-page
 * broadcasts. All state is static; one session at a time.
 */
public abstract class LocalRtcManager {
    private static final String TAG = "LocalRtcManager";

    private static final int SAMPLE_RATE = 16000;
    /** 20 ms frames. */
    private static final int FRAME_SAMPLES = 320;
    /** Speech starts after 3 loud frames (60 ms) and ends after 40 quiet frames (800 ms). */
    private static final int SPEECH_START_FRAMES = 3;
    private static final int SPEECH_END_FRAMES = 40;
    /** 300 ms of audio before the speech start is kept so the first syllable is not cut. */
    private static final int PRE_ROLL_FRAMES = 15;
    /**
     * 300 ms (4800 samples); shorter utterances and push-to-talk recordings are dropped without
     * ASR. The maximum, 15 s (240000 samples), ends an utterance even while speech goes on.
     */
    private static final int MIN_UTTERANCE_SAMPLES = SAMPLE_RATE * 3 / 10;
    private static final int MAX_UTTERANCE_SAMPLES = SAMPLE_RATE * 15;
    /**
     * The RMS of one 20 ms frame on the raw 16-bit scale; a frame at or above this value counts as
     * loud.
     */
    private static final double SPEECH_RMS = 700.0;
    /**
     * How long a turn waits for its spoken reply to finish before it returns.
     */
    private static final long REPLY_SPEECH_TIMEOUT_MS = 120000L;

    private static final String DEFAULT_GREETING_ZH = "你好，我是你的游戏助手，有问题随时叫我。";
    private static final String DEFAULT_GREETING_EN = "Hi, I'm your game assistant. Just ask me anything.";

    public interface LogSink {
        void log(String message);
    }

    public interface TextTurnListener {
        void onUserText(String userText);

        void onReply(String replyText);

        void onCompleted();

        void onFailed(Throwable error);
    }

    /**
     * Progress of one speech request. onAudioEnd reports the start of playback with the first
     * segment's time to first audio; onPlaybackDone the audio time played.
     */
    public interface TtsPlaybackCallback {
        default boolean isActive() {
            return true;
        }

        default void onStarted() {
        }

        default void onFirstAudio(long ttfaMs) {
        }

        default void onAudioEnd(long ttfaMs) {
        }

        default void onPlaybackDone(long totalPlayedMs) {
        }
    }

    /** Proactive speech inside a session: onStart = queued, onStop = playback started, onDone = finished. */
    public interface TurnCallback {
        boolean isActive();

        void onStart();

        void onStop();

        void onDone();

        void onError(Throwable error);
    }

    public interface VoiceEventListener {
        void onUserText(String text);

        void onReplyText(String text);

        void onListeningChanged(boolean listening);

        void onSpeakingChanged(boolean speaking);
    }

    public static volatile Context appContext;
    public static volatile LogSink logSink;
    public static volatile VoiceEventListener voiceListener;

    /**
     * Guards session start and stop: only the caller that flips the value runs the start or stop
     * body.
     */
    public static final AtomicBoolean running = new AtomicBoolean(false);
    /** Bumped by every stop, so capture loops and queued turns of an older session end. */
    public static final AtomicInteger sessionGeneration = new AtomicInteger();
    /**
     * True from the moment recognized text is queued as a turn until runTurn ends. Meanwhile the
     * capture loop ignores the microphone and submitTextTurn refuses new turns.
     */
    public static final AtomicBoolean replyInProgress = new AtomicBoolean(false);
    public static final AtomicBoolean textTurnActive = new AtomicBoolean(false);
    public static final AtomicBoolean greetingRunning = new AtomicBoolean(false);
    public static volatile boolean muted;
    public static volatile boolean speechDetected;
    public static volatile boolean speaking;
    /**
     * Written under engineLock together with pushToTalkBuffer; volatile so the capture loop sees
     * changes without taking the lock.
     */
    public static volatile boolean pushToTalkRecording;
    /**
     * The capture thread now running; stopLocalRtc interrupts it. A finished loop clears the field
     * only if it still refers to itself.
     */
    public static volatile Thread captureThread;
    public static SampleBuffer pushToTalkBuffer;

    /**
     * Guards zipformer, meloPlayer and the push-to-talk flag and buffer. Engine initialization,
     * warmup and release run outside the lock.
     */
    public static final Object engineLock = new Object();
    public static ZipformerEngine zipformer;
    public static RemoteStreamingTtsPlayer meloPlayer;
    /**
     * Shared by all ASR calls; compute keeps its scratch arrays local and only reads the
     * instance's tables.
     */
    public static final FbankExtractor fbank = new FbankExtractor();

    /** User turns and proactive speech of a session run here, one at a time. */
    public static final ExecutorService turnExecutor = newDaemonExecutor("local-rtc-turn");
    /** ASR network/NPU work in utterance order, off the capture thread. */
    public static final ExecutorService asrExecutor = newDaemonExecutor("local-rtc-asr");
    /** Speech outside a session (typed replies, greetings). */
    public static final ExecutorService speechExecutor = newDaemonExecutor("local-rtc-speech");

    private static ExecutorService newDaemonExecutor(String name) {
        // Daemon threads keep these executors from holding the process open.
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /* ===== context, logging, listeners ===== */

    public static void bindAppContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public static void setLogSink(LogSink sink) {
        logSink = sink;
    }

    public static void setVoiceListener(VoiceEventListener listener) {
        voiceListener = listener;
    }

    public static void log(String message) {
        AppLogger.info(TAG, message);
        // Read once into a local, so a concurrent setLogSink(null) cannot clear it between the
        // check and the call.
        LogSink sink = logSink;
        if (sink != null) {
            sink.log(message);
        }
    }

    public static void logPlatformSessionAdopted() {
        log("连续 RTC 会话已由游戏投屏会话接管");
    }

    private static void setListening(boolean listening) {
        // speechDetected doubles as the listening flag reported to listeners.
        speechDetected = listening;
        VoiceEventListener listener = voiceListener;
        if (listener != null) {
            listener.onListeningChanged(listening);
        }
    }

    private static void setSpeaking(boolean value) {
        speaking = value;
        VoiceEventListener listener = voiceListener;
        if (listener != null) {
            listener.onSpeakingChanged(value);
        }
    }

    private static boolean isCloud(Context context) {
        return AudioRouting.isCloudPipeline(context);
    }

    /* ===== preload ===== */

    /** Loads the ASR and TTS models (local pipeline) or connects the cloud services; blocks. */
    public static void preloadRtcBlocking(Context context) throws Exception {
        bindAppContext(context);
        Context ctx = appContext;
        long startedAt = SystemClock.elapsedRealtime();
        // The cloud path only opens connections, while the local path loads and warms models. That
        // can take long, which is why preloadRtc runs this on its own thread.
        if (isCloud(ctx)) {
            log("预连接云端 ASR");
            DeepgramRecognizer.prepareSession(ctx);
            log("预连接云端 TTS");
            CartesiaTtsPlayer.preconnect(ctx);
        } else {
            log("加载本地 ASR 模型");
            ensureZipformer(ctx);
            log("初始化 Melo-TTS");
            ensureMeloReady(ctx);
        }
        log("RTC 预加载完成，耗时 " + (SystemClock.elapsedRealtime() - startedAt) + "ms");
    }

    public static void preloadRtc(Context context) {
        bindAppContext(context);
        // Failures are only logged; later calls retry loading through ensureZipformer and
        // ensureMeloReady.
        new Thread(() -> {
            try {
                preloadRtcBlocking(appContext);
            } catch (Throwable error) {
                AppLogger.error(TAG, "RTC preload failed", error);
                log("RTC 预加载失败：" + messageOf(error));
            }
        }, "local-rtc-preload").start();
    }

    public static void prewarmPrimaryTts(Context context) {
        bindAppContext(context);
        // Queued on speechExecutor, so it runs before greetings and typed-reply speech submitted
        // after it.
        speechExecutor.execute(() -> {
            try {
                if (isCloud(appContext)) {
                    CartesiaTtsPlayer.preconnect(appContext);
                } else {
                    ensureMeloReady(appContext);
                }
                log("主 TTS 预热完成");
            } catch (Throwable error) {
                AppLogger.warning(TAG, "primary TTS prewarm failed", error);
            }
        });
    }

    public static boolean isTtsRuntimeReady() {
        Context ctx = appContext;
        if (ctx == null) {
            return false;
        }
        // The cloud path counts as ready without any check. The local path is ready only once the
        // Melo player exists and reports ready.
        if (isCloud(ctx)) {
            return true;
        }
        synchronized (engineLock) {
            return meloPlayer != null && meloPlayer.isReady();
        }
    }

    private static ZipformerEngine ensureZipformer(Context context) throws Exception {
        synchronized (engineLock) {
            // Created once. If assets are missing, the exception leaves zipformer null, so the
            // next call checks again.
            if (zipformer == null) {
                ZipformerEngine engine = new ZipformerEngine(context);
                ZipformerEngine.MissingAssets missing = engine.verifyAssets();
                if (!missing.isComplete()) {
                    throw new IllegalStateException("Zipformer 模型文件缺失：" + missing.missingFiles);
                }
                zipformer = engine;
            }
        }
        ZipformerEngine engine = zipformer;
        // Warmup runs outside the lock on the asr QNN lane. It runs on every call, including the
        // per-utterance call from recognize.
        QnnSerialCoordinator.runAction("asr", "rtc-zipformer-warmup", () -> engine.warmup(LocalRtcManager::log));
        return engine;
    }

    private static RemoteStreamingTtsPlayer ensureMeloReady(Context context) throws Exception {
        RemoteStreamingTtsPlayer player;
        synchronized (engineLock) {
            // The player is created under the lock, but its slower initialization runs after the
            // lock is released, so other users of the lock are not held up.
            if (meloPlayer == null) {
                meloPlayer = new RemoteStreamingTtsPlayer(context, "Chinese",
                        IsolatedMeloTtsService.modelFileName("Chinese"));
            }
            player = meloPlayer;
        }
        if (!player.isReady()) {
            player.ensureInitialized();
        }
        return player;
    }

    /* ===== session ===== */

    public static boolean isRunning() {
        return running.get();
    }

    public static void startLocalRtc(Context context) {
        startLocalRtcSession(context, false);
    }

    public static void startLocalRtcSession(Context context, boolean micMuted) {
        bindAppContext(context);
        // Set before the running check, so a call made while a session is already running still
        // changes the mute state.
        muted = micMuted;
        if (!running.compareAndSet(false, true)) {
            return;
        }
        // The new generation ties this capture loop to this session. For example, start makes
        // generation 1, stop makes 2 and a restart makes 3. The first loop then sees 3 != 1 and
        // exits even though running is true again.
        int generation = sessionGeneration.incrementAndGet();
        MicrophoneForegroundService.start(appContext);
        startCapture(() -> running.get() && sessionGeneration.get() == generation);
        log("RTC 会话已启动：" + (isCloud(appContext) ? "Deepgram ASR" : "Zipformer ASR")
                + " -> " + (FeatureSwitches.isGeminiEnabled() ? "Gemini LLM" : "豆包 LLM")
                + " -> " + (isCloud(appContext) ? "Cartesia TTS" : "Melo TTS") + ", micMuted=" + micMuted);
    }

    public static void stopLocalRtc() {
        if (!running.getAndSet(false)) {
            return;
        }
        // Bumping the generation makes this session's queued ASR results, turns and scheduled
        // speech skip themselves.
        sessionGeneration.incrementAndGet();
        Thread thread = captureThread;
        if (thread != null) {
            thread.interrupt();
        }
        stopExternalTts("rtc-stop");
        if (isCloud(appContext)) {
            asrExecutor.execute(DeepgramRecognizer::cancel);
        }
        ModelScheduler.setCandidatePending(false);
        setListening(false);
        // Push-to-talk may still be using the microphone, so its foreground service stays until
        // push-to-talk ends.
        if (!pushToTalkRecording) {
            MicrophoneForegroundService.stop(appContext);
        }
        log("RTC 会话已停止");
    }

    /** Stops the session and push-to-talk and releases the ASR/TTS engines and sockets. */
    public static void shutdownLocalRtc() {
        boolean wasPushToTalk;
        // Clearing the flag under the lock ends push-to-talk capture; the held audio is discarded,
        // not recognized.
        synchronized (engineLock) {
            wasPushToTalk = pushToTalkRecording;
            pushToTalkRecording = false;
            pushToTalkBuffer = null;
        }
        // When a session is running, stopLocalRtc below resets listening and stops the microphone
        // service instead.
        if (wasPushToTalk && !running.get()) {
            setListening(false);
            MicrophoneForegroundService.stop(appContext);
        }
        stopLocalRtc();
        // Queued behind any pending ASR work on the same thread, so a recognition already queued
        // finishes before the cloud session closes.
        asrExecutor.execute(DeepgramRecognizer::stopSession);
        CartesiaTtsPlayer.closeSocket("rtc_shutdown");
        ZipformerEngine engine;
        RemoteStreamingTtsPlayer player;
        // The fields are cleared under the lock, so new calls create fresh engines while the old
        // ones are released on their own executors.
        synchronized (engineLock) {
            engine = zipformer;
            player = meloPlayer;
            zipformer = null;
            meloPlayer = null;
        }
        if (engine != null) {
            asrExecutor.execute(() -> QnnSerialCoordinator.runAction("asr", "rtc-zipformer-release", engine::close));
        }
        if (player != null) {
            speechExecutor.execute(player::release);
        }
        log("RTC 链路已关闭");
    }

    public static void setMuted(boolean value) {
        muted = value;
    }

    public static boolean isMuted() {
        return muted;
    }

    public static boolean isVoiceInteractionActive() {
        return running.get() || pushToTalkRecording || replyInProgress.get() || textTurnActive.get();
    }

    public static boolean isSpeechDetected() {
        return speechDetected;
    }

    public static boolean isReplyInProgress() {
        return replyInProgress.get();
    }

    /* ===== capture ===== */

    private interface LoopCondition {
        boolean keepRunning();
    }

    private static void startCapture(LoopCondition condition) {
        Thread thread = new Thread(() -> captureLoop(condition), "local-rtc-capture");
        captureThread = thread;
        thread.start();
    }

    private static void captureLoop(LoopCondition condition) {
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record;
        try {
            // The buffer holds at least ten 20 ms frames (6400 bytes).
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuffer, FRAME_SAMPLES * 2 * 10));
        } catch (Throwable error) {
            log("麦克风打开失败：" + messageOf(error));
            return;
        }
        // A record that is not initialized cannot record; it is released and capture never starts.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            log("麦克风初始化失败，请检查录音权限");
            return;
        }
        // The pipeline is chosen once per loop, so a routing change applies only from the next
        // capture thread.
        boolean cloud = isCloud(appContext);
        ArrayDeque<short[]> preRoll = new ArrayDeque<>();
        SampleBuffer utterance = null;
        int loudFrames = 0;
        int quietFrames = 0;
        short[] frame = new short[FRAME_SAMPLES];
        try {
            record.startRecording();
            // Push-to-talk keeps the loop alive even when the session condition is false. A
            // push-to-talk-only loop passes a condition that is always false.
            while (condition.keepRunning() || pushToTalkRecording) {
                int read = record.read(frame, 0, FRAME_SAMPLES);
                // Negative values are AudioRecord error codes and end the loop; a read of zero
                // samples just retries.
                if (read < 0) {
                    log("麦克风读取失败：" + read);
                    break;
                }
                if (read == 0) {
                    continue;
                }
                // Copied because the next read reuses frame, while this chunk may still sit in the
                // pre-roll or in a queued ASR task.
                short[] chunk = Arrays.copyOf(frame, read);
                if (pushToTalkRecording) {
                    synchronized (engineLock) {
                        // Null when the flag was cleared between the check above and taking the
                        // lock.
                        if (pushToTalkBuffer != null) {
                            pushToTalkBuffer.append(chunk);
                        }
                    }
                    continue;
                }
                // Reached when push-to-talk has just ended while the session condition is false,
                // so the loop stops here instead of analysing audio.
                if (!condition.keepRunning()) {
                    break;
                }
                // Half duplex: while muted, replying or speaking the microphone is not listened to.
                if (muted || speaking || replyInProgress.get()) {
                    // An utterance in progress is abandoned: listening is cleared and a cloud
                    // stream that was already opened is cancelled.
                    if (utterance != null) {
                        utterance = null;
                        setListening(false);
                        ModelScheduler.setCandidatePending(false);
                        if (cloud) {
                            asrExecutor.execute(DeepgramRecognizer::cancel);
                        }
                    }
                    // The pre-roll and the loud count restart, so detection needs three fresh loud
                    // frames once the reply is over.
                    preRoll.clear();
                    loudFrames = 0;
                    continue;
                }
                boolean loud = rms(chunk) >= SPEECH_RMS;
                if (utterance == null) {
                    preRoll.addLast(chunk);
                    // Holds the latest 15 frames. When the third loud frame arrives, the head
                    // holds those three frames and up to 12 earlier ones, 300 ms in all.
                    if (preRoll.size() > PRE_ROLL_FRAMES) {
                        preRoll.removeFirst();
                    }
                    loudFrames = loud ? loudFrames + 1 : 0;
                    if (loudFrames >= SPEECH_START_FRAMES) {
                        utterance = new SampleBuffer();
                        for (short[] earlier : preRoll) {
                            utterance.append(earlier);
                        }
                        // The head goes to cloud ASR as the first audio. The utterance buffer
                        // keeps the same samples for the final recognition.
                        short[] head = utterance.toArray();
                        preRoll.clear();
                        quietFrames = 0;
                        onSpeechStart(cloud, head);
                    }
                } else {
                    utterance.append(chunk);
                    if (cloud) {
                        // Queued on the same single thread after startUtterance, so the stream's
                        // order matches capture order.
                        asrExecutor.execute(() -> sendAudio(chunk));
                    }
                    // Any loud frame resets the quiet count. 40 quiet frames in a row (800 ms) end
                    // the utterance, and so does reaching 240000 samples (750 frames).
                    quietFrames = loud ? 0 : quietFrames + 1;
                    if (quietFrames >= SPEECH_END_FRAMES || utterance.size() >= MAX_UTTERANCE_SAMPLES) {
                        short[] samples = utterance.toArray();
                        utterance = null;
                        loudFrames = 0;
                        // The samples include the pre-roll and the trailing quiet frames.
                        onSpeechEnd(samples);
                    }
                }
            }
        } catch (Throwable error) {
            AppLogger.error(TAG, "capture loop failed", error);
            log("录音异常：" + messageOf(error));
        } finally {
            try {
                record.stop();
            } catch (Throwable ignored) {
            }
            record.release();
            // A newer capture thread may already be registered, so only this thread's own entry is
            // cleared.
            if (captureThread == Thread.currentThread()) {
                captureThread = null;
            }
        }
    }

    /**
     * Root mean square of the samples. For example, a frame alternating +1000 and -1000 gives
     * 1000, which is loud; an empty array gives 0.
     */
    private static double rms(short[] samples) {
        double sum = 0.0;
        for (short sample : samples) {
            sum += (double) sample * sample;
        }
        return samples.length == 0 ? 0.0 : Math.sqrt(sum / samples.length);
    }

    private static void onSpeechStart(boolean cloud, short[] head) {
        setListening(true);
        // Marked pending as soon as speech starts; the ending paths (short audio, empty text, ASR
        // failure, turn end, stop) clear it again.
        ModelScheduler.setCandidatePending(true);
        log("检测到说话");
        if (cloud) {
            Context ctx = appContext;
            asrExecutor.execute(() -> {
                try {
                    DeepgramRecognizer.startUtterance(ctx);
                    DeepgramRecognizer.sendAudio(head, head.length);
                } catch (Throwable error) {
                    log("云端 ASR 连接失败：" + messageOf(error));
                }
            });
        }
    }

    private static void sendAudio(short[] chunk) {
        try {
            DeepgramRecognizer.sendAudio(chunk, chunk.length);
        } catch (Throwable error) {
            AppLogger.warning(TAG, "send audio failed: " + messageOf(error));
        }
    }

    private static void onSpeechEnd(short[] samples) {
        setListening(false);
        // Too short to recognize. A cloud stream that was opened for it is cancelled.
        if (samples.length < MIN_UTTERANCE_SAMPLES) {
            ModelScheduler.setCandidatePending(false);
            if (isCloud(appContext)) {
                asrExecutor.execute(DeepgramRecognizer::cancel);
            }
            return;
        }
        // Captured now, so a stop before ASR finishes discards the result.
        int generation = sessionGeneration.get();
        asrExecutor.execute(() -> recognizeAndReply(samples, generation));
    }

    private static void recognizeAndReply(short[] samples, int generation) {
        Context ctx = appContext;
        try {
            String text = recognize(ctx, samples);
            // A stop between speech end and this point discards the recognized text.
            if (generation != sessionGeneration.get()) {
                return;
            }
            if (TextUtils.isEmpty(text == null ? null : text.trim())) {
                log("ASR 未识别到文字");
                ModelScheduler.setCandidatePending(false);
                return;
            }
            // Set before queuing, so the capture loop ignores the microphone from now on; runTurn
            // clears it.
            replyInProgress.set(true);
            turnExecutor.execute(() -> runTurn(ctx, text.trim(), null));
        } catch (Throwable error) {
            ModelScheduler.setCandidatePending(false);
            log("ASR 失败：" + messageOf(error));
        }
    }

    private static String recognize(Context context, short[] samples) throws Exception {
        long startedAt = SystemClock.elapsedRealtime();
        String text;
        if (isCloud(context)) {
            text = DeepgramRecognizer.recognizeShorts(context, samples);
        } else {
            // The Whisper selection is only logged; recognition still goes to Zipformer.
            if (DeviceCapabilities.isWhisperAsrSelected(context)) {
                log("Whisper Base 引擎不可用，使用 Zipformer ASR");
            }
            ZipformerEngine engine = ensureZipformer(context);
            // Features are computed on the asr thread before entering the lane, so only transcribe
            // holds the asr QNN lane.
            float[] features = fbank.compute(samples);
            ZipformerEngine.TranscribeResult result = (ZipformerEngine.TranscribeResult) QnnSerialCoordinator.runNormal(
                    "asr", "rtc-zipformer-transcribe", () -> engine.transcribe(features, LocalRtcManager::log));
            text = result == null ? null : result.text;
        }
        // Example: 48000 samples * 1000 / 16000 give audioMs = 3000.
        log("ASR 完成：audioMs=" + samples.length * 1000L / SAMPLE_RATE
                + ", costMs=" + (SystemClock.elapsedRealtime() - startedAt) + ", text=" + text);
        return text;
    }

    /* ===== push-to-talk ===== */

    public static void startPushToTalk(Context context) {
        bindAppContext(context);
        // A second press while recording is ignored.
        synchronized (engineLock) {
            if (pushToTalkRecording) {
                return;
            }
            pushToTalkBuffer = new SampleBuffer();
            pushToTalkRecording = true;
        }
        setListening(true);
        ModelScheduler.setCandidatePending(true);
        // Stops any current speech so the user can talk over it.
        stopExternalTts("push-to-talk");
        if (!running.get()) {
            MicrophoneForegroundService.start(appContext);
            // With no session running, a capture loop is started whose condition is always false,
            // so it runs only while the push-to-talk flag is set.
            startCapture(() -> false);
        }
        log("按住说话：开始收音");
    }

    /** Ends the recording; the audio held so far is recognized and answered. */
    public static void cancelPushToTalk() {
        SampleBuffer buffer;
        synchronized (engineLock) {
            if (!pushToTalkRecording) {
                return;
            }
            pushToTalkRecording = false;
            buffer = pushToTalkBuffer;
            pushToTalkBuffer = null;
        }
        setListening(false);
        if (!running.get()) {
            MicrophoneForegroundService.stop(appContext);
        }
        short[] samples = buffer == null ? new short[0] : buffer.toArray();
        log("按住说话：松手，录音 " + samples.length * 1000L / SAMPLE_RATE + "ms");
        // Recordings under 300 ms are dropped. Longer ones are recognized with the current
        // generation, so only a later stop discards them.
        if (samples.length < MIN_UTTERANCE_SAMPLES) {
            ModelScheduler.setCandidatePending(false);
            return;
        }
        asrExecutor.execute(() -> recognizeAndReply(samples, sessionGeneration.get()));
    }

    public static boolean isPushToTalkRecording() {
        return pushToTalkRecording;
    }

    /* ===== turns ===== */

    /** Runs memory, intent, LLM and TTS for typed text, skipping ASR. False while busy. */
    public static boolean submitTextTurn(Context context, String text, TextTurnListener listener) {
        bindAppContext(context);
        // Refused during a voice session or push-to-talk, and the two flags below allow only one
        // text turn and one reply at a time.
        if (TextUtils.isEmpty(text == null ? null : text.trim()) || running.get() || pushToTalkRecording) {
            return false;
        }
        if (!textTurnActive.compareAndSet(false, true)) {
            return false;
        }
        // If a voice turn is already replying, textTurnActive is released again so a later call
        // can proceed.
        if (!replyInProgress.compareAndSet(false, true)) {
            textTurnActive.set(false);
            return false;
        }
        turnExecutor.execute(() -> {
            try {
                runTurn(appContext, text.trim(), listener);
            } finally {
                textTurnActive.set(false);
            }
        });
        return true;
    }

    /** A voice or text turn; replyInProgress is already set by the caller. */
    private static void runTurn(Context context, String userText, TextTurnListener listener) {
        String intent = null;
        try {
            log("用户：" + userText);
            if (listener != null) {
                listener.onUserText(userText);
            }
            VoiceEventListener voice = voiceListener;
            if (voice != null) {
                voice.onUserText(userText);
            }
            IntentRouter.RouteResult route = planTurn(context, userText);
            ChatRequest plan = route.getRequest();
            intent = plan == null ? null : plan.getIntent();
            log("意图：" + intent);
            // An answer from routing, or a quick local answer, skips the LLM entirely.
            String reply = route.hasAnswer() ? route.getAnswer() : MemoryPromptBuilder.resolveQuickAnswer(context, plan);
            if (!TextUtils.isEmpty(reply)) {
                log("本地直接回答：" + reply);
                reply = ReplyText.clean(reply);
                notifyReply(listener, reply);
                // Spoken while blocking this turn thread; the empty callback counts as always
                // active.
                speakSegmented(context, ReplyText.forSpeech(reply), null, new TtsPlaybackCallback() {
                });
            } else {
                CloudReplyClient.ReplyRequest prompt = MemoryPromptBuilder.buildPrompt(context, plan);
                log("记忆与提示词已组装：system=" + prompt.getSystemPrompt().length()
                        + ", user=" + prompt.getUserContent().length());
                // Returns only after the spoken reply has finished or timed out, so
                // replyInProgress stays set while the reply is spoken.
                reply = streamReplyAndSpeak(context, prompt, listener, plan);
            }
            // Memory is written only once a reply exists. A throw before this point records a
            // reply failure instead.
            unnamed.ShortMemoryStore.appendTurnForCurrent(context, intent, userText, reply);
            PlatformMemoryFlow.enqueueTurn(context, intent, userText, reply, false, "local_rtc", 5);
            log("本轮完成");
            if (listener != null) {
                listener.onCompleted();
            }
        } catch (Throwable error) {
            AppLogger.error(TAG, "RTC turn failed", error);
            log("本轮失败：" + messageOf(error));
            PlatformMemoryFlow.recordReplyFailure(context, intent, userText);
            if (listener != null) {
                listener.onFailed(error);
            }
        } finally {
            // Cleared on every path, so the microphone is listened to again.
            replyInProgress.set(false);
            ModelScheduler.setCandidatePending(false);
        }
    }

    /**
     * ReplyRouter's plan for the text; an English Delta question then goes through IntentRouter,
     * which may route it to another intent or answer it outright.
     */
    private static IntentRouter.RouteResult planTurn(Context context, String userText) {
        ChatRequest plan = ReplyRouter.buildResponse(context, userText);
        GameSessionMode.AssistantConfig config = ReplyRouter.getConfig();
        // A plan that is not eligible stays as ReplyRouter built it.
        if (!IntentRouter.isEligible(context, config, plan)) {
            return IntentRouter.RouteResult.routedTo(plan, "reply_router");
        }
        IntentRouter.RouteResult route = IntentRouter.route(context, config, plan);
        log("意图路由：" + route.reason);
        return route;
    }

    /** The game's reply for when the cloud fails, or null. */
    private static String fallbackReply(ChatRequest plan) {
        unnamed.MarkupFormatter provider = ReplyRouter.getResponder();
        return provider == null || plan == null ? null : provider.getFallbackReply(plan);
    }

    private static void notifyReply(TextTurnListener listener, String reply) {
        log("助手：" + reply);
        if (listener != null) {
            listener.onReply(reply);
        }
        VoiceEventListener voice = voiceListener;
        if (voice != null) {
            voice.onReplyText(reply);
        }
    }

    /** Streams the LLM reply and speaks it sentence by sentence while it arrives. */
    private static String streamReplyAndSpeak(Context context, CloudReplyClient.ReplyRequest prompt,
                                              TextTurnListener listener, ChatRequest plan) throws Exception {
        StringBuilder fullReply = new StringBuilder();
        long startedAt = SystemClock.elapsedRealtime();
        AtomicLong firstChunkAt = new AtomicLong();
        // Captured so that segments still queued after a session stop are skipped.
        int generation = sessionGeneration.get();
        // The scheduler is closed when the method leaves, including on exceptions.
        try (TtsBatchScheduler scheduler = new TtsBatchScheduler((text, callback) ->
                speakScheduledSegment(context, text, callback, () -> generation == sessionGeneration.get()))) {
            SentenceSplitter.SentenceBuffer splitter = new SentenceSplitter.SentenceBuffer();
            CloudReplyClient.ReplyListener replyListener = new CloudReplyClient.ReplyListener() {
                @Override
                public void onChunk(String delta) {
                    if (TextUtils.isEmpty(delta)) {
                        return;
                    }
                    // The compare from 0 lets only the first chunk set the time and write the log
                    // line.
                    if (firstChunkAt.compareAndSet(0L, SystemClock.elapsedRealtime())) {
                        log("LLM 首包：" + (firstChunkAt.get() - startedAt) + "ms");
                    }
                    fullReply.append(delta);
                    // Complete sentences go to speech as soon as they form; the unfinished
                    // remainder waits for more text.
                    feed(splitter.feed(delta), scheduler);
                }

                @Override
                public void onComplete() {
                }
            };
            try {
                CloudReplyClient.streamReply(prompt, replyListener);
            } catch (Exception error) {
                // With nothing from the LLM, the game's reply for when the cloud fails is said instead.
                String fallback = fullReply.length() == 0 ? fallbackReply(plan) : null;
                // With no fallback, or after partial output, the original error is rethrown, so a
                // partial reply is never mixed with the fallback.
                if (TextUtils.isEmpty(fallback)) {
                    throw error;
                }
                fullReply.append(fallback);
                feed(splitter.feed(fallback), scheduler);
            }
            // Flush sends the trailing text that never ended a sentence.
            feed(splitter.flush(), scheduler);
            scheduler.onStreamDone();
            String reply = ReplyText.clean(fullReply.toString());
            // An empty cleaned reply is treated as a failure, so runTurn records it as one.
            if (TextUtils.isEmpty(reply)) {
                throw new IllegalStateException("Cloud LLM reply is empty");
            }
            log("LLM 完成：" + (SystemClock.elapsedRealtime() - startedAt) + "ms");
            notifyReply(listener, reply);
            // Waits up to 120 s for the queued segments to finish speaking.
            scheduler.awaitIdle(REPLY_SPEECH_TIMEOUT_MS);
            return reply;
        }
    }

    private static void feed(java.util.List<String> sentences, TtsBatchScheduler scheduler) {
        for (String sentence : sentences) {
            // Sentences that normalize to nothing are not sent.
            String speakable = SpeechText.normalizeForSpeech(sentence);
            if (!TextUtils.isEmpty(speakable)) {
                scheduler.onChunk(speakable);
            }
        }
    }

    private interface ActiveCheck {
        boolean isActive();
    }

    private static void speakScheduledSegment(Context context, String text,
                                              TtsBatchScheduler.SegmentCallback callback, ActiveCheck check) {
        try {
            // Superseded or stale segments still call onComplete so the scheduler moves on; every
            // path ends in onComplete or onError.
            if (!callback.isStillCurrent() || !check.isActive()) {
                callback.onComplete();
                return;
            }
            speakSegmentBlocking(context, text, null, new TtsPlaybackCallback() {
                @Override
                public boolean isActive() {
                    return callback.isStillCurrent() && check.isActive();
                }
            });
            callback.onComplete();
        } catch (Throwable error) {
            callback.onError(error);
        }
    }

    /** Typed chat: memory + intent + LLM, returns the reply without speaking it. */
    public static String replyToText(Context context, String text) throws Exception {
        bindAppContext(context);
        String userText = text == null ? "" : text.trim();
        if (userText.isEmpty()) {
            return null;
        }
        IntentRouter.RouteResult route = planTurn(appContext, userText);
        ChatRequest plan = route.getRequest();
        String intent = plan == null ? null : plan.getIntent();
        String reply = route.hasAnswer() ? route.getAnswer() : MemoryPromptBuilder.resolveQuickAnswer(appContext, plan);
        // Only the cloud request is guarded; a routed or quick answer returns without it.
        try {
            if (TextUtils.isEmpty(reply)) {
                reply = CloudReplyClient.requestReply(MemoryPromptBuilder.buildPrompt(appContext, plan));
            }
        } catch (Throwable error) {
            PlatformMemoryFlow.recordReplyFailure(appContext, intent, userText);
            // On a cloud failure the game's fallback is returned cleaned but is not written to
            // short memory.
            String fallback = fallbackReply(plan);
            if (TextUtils.isEmpty(fallback)) {
                throw error;
            }
            return ReplyText.clean(fallback);
        }
        reply = ReplyText.clean(reply);
        // An empty cleaned reply is still returned but is not stored.
        if (!reply.isEmpty()) {
            unnamed.ShortMemoryStore.appendTurnForCurrent(appContext, intent, userText, reply);
            PlatformMemoryFlow.enqueueTurn(appContext, intent, userText, reply, false, "typed_chat", 5);
        }
        return reply;
    }

    /* ===== proactive and standalone speech ===== */

    /** Queues text into the running session; false when no session runs. */
    public static boolean startProactiveSpeech(Context context, String text, TurnCallback callback) {
        bindAppContext(context);
        if (!running.get() || TextUtils.isEmpty(text == null ? null : text.trim())) {
            return false;
        }
        if (callback != null) {
            // onStart fires on the caller's thread before queuing, even if the speech is later
            // skipped as stale.
            callback.onStart();
        }
        int generation = sessionGeneration.get();
        turnExecutor.execute(() -> {
            // Checked again on the turn thread, because a stop or an inactive callback while the
            // task was queued makes the speech stale.
            if (generation != sessionGeneration.get() || (callback != null && !callback.isActive())) {
                log("主动播报已过期，跳过");
                return;
            }
            // One flag shared by all of this request's segments and passed to each
            // ContinuousSpeechListener.
            AtomicBoolean started = new AtomicBoolean(false);
            try {
                SpeechText.synthesize(text, (segment, handle) -> {
                    try {
                        if (generation == sessionGeneration.get() && handle.isStillCurrent()) {
                            speakSegmentBlocking(appContext, segment, null,
                                    new ContinuousSpeechListener(callback, started));
                        }
                        handle.onComplete();
                    } catch (Throwable error) {
                        handle.onError(error);
                    }
                });
                // onDone follows once synthesize returns, including when segments were skipped.
                if (callback != null) {
                    callback.onDone();
                }
            } catch (Throwable error) {
                AppLogger.warning(TAG, "proactive speech failed", error);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        return true;
    }

    /**
     * Proactive TTS outside a user turn. The cloud pipeline needs no local resource; on the local
     * pipeline an idle local LLM is released first so Melo gets the NPU.
     */
    public static boolean allowProactiveTts(Context context, String reason) {
        bindAppContext(context);
        if (appContext == null) {
            return false;
        }
        // The cloud pipeline and the local-request reason are allowed without touching the local
        // LLM.
        if (isCloud(appContext) || "local-request".equals(reason)) {
            return true;
        }
        boolean allowed = LocalPromptSpeaker.releaseForProactiveTts(reason);
        if (!allowed) {
            AppLogger.info(TAG, "proactive TTS refused while the local LLM is busy, reason=" + reason);
        }
        return allowed;
    }

    /** Stops whatever TTS is playing right now. */
    public static void stopExternalTts(String reason) {
        // Cartesia is paused unconditionally; Melo is stopped only while it is playing.
        CartesiaTtsPlayer.pausePlayback();
        RemoteStreamingTtsPlayer player;
        synchronized (engineLock) {
            player = meloPlayer;
        }
        if (player != null && player.isPlaybackActive()) {
            try {
                player.stop();
            } catch (Throwable error) {
                AppLogger.warning(TAG, "Melo-TTS stop failed", error);
            }
        }
        AppLogger.info(TAG, "external TTS stopped, reason=" + reason);
    }

    /** One text segment (already split), blocking until played, stopped or failed. */
    public static void speakDefault(Context context, String text, TtsPlaybackCallback callback) throws Exception {
        bindAppContext(context);
        speakSegmentBlocking(appContext, text, null, callback);
    }

    /** Test-page broadcast in the chosen language, split and batched like LLM replies; blocks. */
    public static void speakEnglishOrChinese(Context context, String text, boolean english,
                                             TtsPlaybackCallback callback) throws Exception {
        bindAppContext(context);
        speakSegmented(appContext, text, english, callback);
    }

    /** Typed reply speech: into the running session, else on the speech thread. */
    public static void speakAsync(Context context, String text) {
        bindAppContext(context);
        // Nothing is spoken when LLM TTS is switched off.
        if (TextUtils.isEmpty(text == null ? null : text.trim()) || !FeatureSwitches.isLlmTtsEnabled(appContext)) {
            return;
        }
        // Inside a running session the text joins the turn queue; otherwise it plays on the speech
        // thread.
        if (startProactiveSpeech(appContext, text, null)) {
            return;
        }
        speechExecutor.execute(() -> {
            try {
                speakSegmented(appContext, text, null, new TtsPlaybackCallback() {
                });
            } catch (Throwable error) {
                AppLogger.warning(TAG, "speakAsync failed", error);
            }
        });
    }

    public static void playDefaultGreeting(Context context) {
        bindAppContext(context);
        playGreeting(appContext, DeviceCapabilities.isEnglish(appContext) ? DEFAULT_GREETING_EN : DEFAULT_GREETING_ZH);
    }

    public static void playGreeting(Context context, String text) {
        bindAppContext(context);
        // Only one greeting at a time: a greeting requested while another plays is dropped, not
        // queued.
        if (TextUtils.isEmpty(text == null ? null : text.trim()) || !greetingRunning.compareAndSet(false, true)) {
            return;
        }
        speechExecutor.execute(() -> {
            try {
                speakSegmented(appContext, text, null, new TtsPlaybackCallback() {
                });
            } catch (Throwable error) {
                AppLogger.warning(TAG, "startup greeting failed", error);
            } finally {
                greetingRunning.set(false);
            }
        });
    }

    public static boolean isStartupGreetingRunning() {
        return greetingRunning.get();
    }

    /* ===== TTS ===== */

    /**
     * Splits the text into sentences (SpeechText) and speaks them in batches. onStarted comes once,
     * onFirstAudio/onAudioEnd with the first segment's audio, onPlaybackDone with the total.
     */
    private static void speakSegmented(Context context, String text, Boolean english,
                                       TtsPlaybackCallback callback) throws Exception {
        long startedAt = SystemClock.elapsedRealtime();
        // Per-call state: first audio is reported once, and played time is summed across segments.
        AtomicBoolean firstAudio = new AtomicBoolean(false);
        AtomicLong totalPlayedMs = new AtomicLong();
        callback.onStarted();
        SpeechText.synthesize(text, (segment, handle) -> {
            try {
                // A cancelled request or a superseded segment is completed without speaking, so
                // synthesize can continue.
                if (!callback.isActive() || !handle.isStillCurrent()) {
                    handle.onComplete();
                    return;
                }
                speakSegmentBlocking(context, segment, english, new TtsPlaybackCallback() {
                    @Override
                    public boolean isActive() {
                        return callback.isActive() && handle.isStillCurrent();
                    }

                    @Override
                    public void onFirstAudio(long ttfaMs) {
                        if (firstAudio.compareAndSet(false, true)) {
                            // This is the time since this call started, not the segment's own
                            // ttfa. For example, if first audio comes 550 ms after the call with a
                            // 150 ms ttfa, 550 is reported.
                            long sinceStart = SystemClock.elapsedRealtime() - startedAt;
                            callback.onFirstAudio(sinceStart);
                            callback.onAudioEnd(sinceStart);
                        }
                    }

                    @Override
                    public void onPlaybackDone(long playedMs) {
                        totalPlayedMs.addAndGet(playedMs);
                    }
                });
                handle.onComplete();
            } catch (Throwable error) {
                handle.onError(error);
            }
        });
        // Reported after all segments are done; for example, segments of 1200 and 800 ms give
        // 2000.
        callback.onPlaybackDone(totalPlayedMs.get());
    }

    /** Speaks one segment on the selected engine and blocks until it is done. */
    private static void speakSegmentBlocking(Context context, String text, Boolean english,
                                             TtsPlaybackCallback callback) throws Exception {
        String speech = TtsSpeechTextRewriter.rewriteForTts(context, text);
        // If the rewritten text is empty or the request is inactive, nothing is spoken and no
        // callback runs.
        if (TextUtils.isEmpty(speech) || !callback.isActive()) {
            return;
        }
        callback.onStarted();
        // speaking makes the capture loop ignore the microphone, and the finally clears it even on
        // failure.
        setSpeaking(true);
        try {
            if (isCloud(context)) {
                speakCloud(context, speech, english, callback);
            } else {
                speakMelo(context, speech, callback);
            }
        } finally {
            setSpeaking(false);
        }
    }

    private static void speakCloud(Context context, String text, Boolean english,
                                   TtsPlaybackCallback callback) throws Exception {
        CartesiaTtsPlayer.speak(context, text, english, new CartesiaTtsPlayer.PlaybackCallback() {
            @Override
            public boolean shouldContinue() {
                return callback.isActive();
            }

            @Override
            public void onFirstAudio(long ttfaMs) {
                // The cloud player's first audio also stands for onAudioEnd, as on the Melo path.
                callback.onFirstAudio(ttfaMs);
                callback.onAudioEnd(ttfaMs);
            }

            @Override
            public void onComplete(long audioMs) {
                callback.onPlaybackDone(audioMs);
            }
        });
    }

    /**
     * Melo in the isolated process. The player reports with shuffled names (see
     * RemoteStreamingTtsPlayer.handleMessage): onSynthesized = first audio, onProgress = segment
     * played, onPrepare = done, onPlaybackStarted = stopped or failed.
     */
    private static void speakMelo(Context context, String text, TtsPlaybackCallback callback) throws Exception {
        RemoteStreamingTtsPlayer player = ensureMeloReady(context);
        // Released by whichever of onPrepare, onPlaybackStarted or onProgress comes first; the
        // method waits on it below.
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean reported = new AtomicBoolean(false);
        boolean accepted = player.speak(text, new SpeechEngine.PlaybackListener() {
            @Override
            public void onPrepare() {
                done.countDown();
            }

            @Override
            public void onSynthesized(long ttfaMs) {
                callback.onFirstAudio(ttfaMs);
                callback.onAudioEnd(ttfaMs);
            }

            @Override
            public void onPlaybackStarted(long elapsedMs) {
                done.countDown();
            }

            @Override
            public void onProgress(long durationMs, long pcmBytes, int sampleRate) {
                // Played time is reported for the first progress callback only.
                if (reported.compareAndSet(false, true)) {
                    callback.onPlaybackDone(durationMs);
                }
                done.countDown();
            }

            @Override
            public void onComplete(long ttftMs) {
            }

            @Override
            public boolean shouldContinue() {
                return callback.isActive();
            }
        });
        // A rejected request fails the segment at once instead of waiting for the timeout.
        if (!accepted) {
            throw new IllegalStateException("Melo-TTS rejected the speech request");
        }
        // The timeout scales with the text through TtsBatchScheduler. When it expires, playback is
        // stopped before the call fails.
        if (!done.await(TtsBatchScheduler.estimateTimeoutMillis(text), TimeUnit.MILLISECONDS)) {
            player.stop();
            throw new IllegalStateException("Melo-TTS playback timeout");
        }
    }

    private static String messageOf(Throwable error) {
        // Falls back to the error's string form, or to "null" for a null error.
        return error == null || TextUtils.isEmpty(error.getMessage())
                ? String.valueOf(error) : error.getMessage();
    }

    /** Growable PCM16 sample buffer. */
    public static final class SampleBuffer {
        /**
         * Starts with room for one second of audio. append doubles the capacity or grows it to
         * fit; for example, 16000 + 320 samples grow it to 32000. The buffer has no locking of its
         * own, and the push-to-talk buffer is used under engineLock.
         */
        private short[] data = new short[SAMPLE_RATE];
        private int size;

        public void append(short[] samples) {
            if (size + samples.length > data.length) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, size + samples.length));
            }
            System.arraycopy(samples, 0, data, size, samples.length);
            size += samples.length;
        }

        public int size() {
            return size;
        }

        public short[] toArray() {
            return Arrays.copyOf(data, size);
        }
    }
}
