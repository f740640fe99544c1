/*
 * Runs speech recognition over frames of 80 feature values, using three native sessions (encoder,
 * decoder, joiner) that NativeZipformerBridge creates from model files in the app's files
 * directory. ensureReady creates the working directories and writes the backend config files once
 * per instance. loadSessions then reuses or recreates all three sessions, and resetSessions clears
 * their native state. transcribe slides 71-frame windows at a 64-frame stride through the encoder
 * and pairs each encoder step with the current decoder output in the joiner. Each nonzero token
 * updates a two-token context that is fed back to the decoder, and the token list is turned into
 * text by TokenDecoder. verifyAssets reports which required files are absent, and close releases
 * every session.
 */
package com.example.rtczipformer;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.AppLog;
import unnamed.AppLogger;
import unnamed.AnalyticsLogger;
import unnamed.IoErrors;
import unnamed.LocalRtcAssetInstaller;
import unnamed.ThreadSnapshots;
import unnamed.TokenDecoder;
import unnamed.TraceLog;

/**
 * The three session fields persist between calls, so repeated transcribe calls reuse the same
 * native handles until close or invalidateSessions releases them.
 */
public final class ZipformerEngine implements AutoCloseable {
    private static final String TAG = "RtcZipformer";
    /**
     * With a 71-frame window and a 64-frame stride, consecutive windows overlap by 7 frames. For
     * 150 frames the windows start at 0, 64 and 128; the last one holds 22 real frames and 49 zero
     * frames.
     */
    private static final int TOTAL_CHUNK_FRAMES = 71;
    private static final int ENCODER_STRIDE_FRAMES = 64;
    /**
     * transcribe checks input with the literal 80, so that value must stay equal to this constant.
     */
    private static final int FEATURE_DIM = 80;

    /**
     * warmup, transcribe, loadSessions and createSession all call log without a null check, so
     * callers must pass a sink.
     */
    public interface LogSink {
        void log(String message);
    }

    /**
     * All durations are in milliseconds. loadMs is 0 when existing sessions were reused, and
     * ttftMs stays -1 when no nonzero token was emitted.
     */
    public static final class TranscribeResult {
        public final long loadMs;
        public final long totalMs;
        public final long encoderMs;
        public final long decoderMs;
        public final long ttftMs;
        public final long audioMs;
        public final int frameCount;
        public final int lastTokenId;
        public final float lastScore;
        public final List<Integer> tokens;
        public final String text;

        public TranscribeResult(
                long loadMs,
                long totalMs,
                long encoderMs,
                long decoderMs,
                long ttftMs,
                long audioMs,
                int frameCount,
                int lastTokenId,
                float lastScore,
                List<Integer> tokens,
                String text
        ) {
            this.loadMs = loadMs;
            this.totalMs = totalMs;
            this.encoderMs = encoderMs;
            this.decoderMs = decoderMs;
            this.ttftMs = ttftMs;
            this.audioMs = audioMs;
            this.frameCount = frameCount;
            this.lastTokenId = lastTokenId;
            this.lastScore = lastScore;
            this.tokens = tokens;
            this.text = text;
        }
    }

    /**
     * directory is always the model directory, even when an entry comes from the runtime
     * directory; each entry carries its own folder prefix.
     */
    public static final class MissingAssets {
        public final File directory;
        public final List<String> missingFiles;

        public MissingAssets(File directory, List<String> missingFiles) {
            this.directory = directory;
            this.missingFiles = missingFiles;
        }

        public boolean isComplete() {
            return missingFiles.isEmpty();
        }
    }

    /**
     * score has already been divided by 1000 in runJoiner.
     */
    public static final class JoinerResult {
        public final int tokenId;
        public final float score;

        public JoinerResult(int tokenId, float score) {
            this.tokenId = tokenId;
            this.score = score;
        }
    }

    /**
     * Wraps one native handle, where 0 means closed or never created. Each run method checks for 0
     * first, logs an error and returns null instead of calling native code.
     */
    public static final class NativeSession implements AutoCloseable {
        /**
         * close sets this to 0, which makes isOpen false and a second close a no-op.
         */
        public long handle;

        public NativeSession(long handle) {
            this.handle = handle;
        }

        public long getHandle() {
            return handle;
        }

        public boolean isOpen() {
            return handle != 0L;
        }

        /**
         * Returns null when the session is closed; transcribe turns a null result into an
         * IOException.
         */
        public float[] runEncoder(float[] inputAudioData) {
            if (handle == 0L) {
                AppLog.error("Native session is closed");
                return null;
            }
            return NativeZipformerBridge.executeEncoderChunk(handle, inputAudioData);
        }

        public float[] runDecoder(int[] inputTokens) {
            if (handle == 0L) {
                AppLog.error("Native session is closed");
                return null;
            }
            return NativeZipformerBridge.executeDecoder(handle, inputTokens);
        }

        public JoinerResult runJoiner(float[] encoderData, float[] decoderData) {
            if (handle == 0L) {
                AppLog.error("Native session is closed");
                return null;
            }
            // raw[0] is the token id and raw[1] the scaled score, so {42, -1500} gives token 42
            // with score -1.5. A null payload or one shorter than two entries yields null.
            int[] raw = NativeZipformerBridge.executeJoiner(handle, encoderData, decoderData);
            if (raw == null || raw.length < 2) {
                AppLog.error("Malformed joiner payload");
                return null;
            }
            // The native side reports the score scaled by 1000.
            return new JoinerResult(raw[0], raw[1] / 1000.0f);
        }

        /**
         * Called through resetSessions before each transcription so native state from an earlier
         * utterance does not carry over.
         */
        public void reset() {
            if (handle == 0L) {
                AppLog.error("Native session is closed");
                return;
            }
            NativeZipformerBridge.resetContextSession(handle);
        }

        @Override
        public void close() {
            if (handle != 0L) {
                NativeZipformerBridge.destroyContextSession(handle);
                handle = 0L;
            }
        }
    }

    /**
     * Both directories sit under the app's files directory; modelStore is built over modelDir and
     * must be loaded before it decodes.
     */
    public final File modelDir;
    public final File runtimeDir;
    public final TokenDecoder modelStore;

    /**
     * Each field is null until loadSessions runs and null again after close; ready records that
     * ensureReady finished.
     */
    public NativeSession encoder;
    public NativeSession decoder;
    public NativeSession joiner;
    public boolean ready;

    /**
     * Only computes paths and builds the token decoder. Directories and config files are written
     * later by ensureReady.
     */
    public ZipformerEngine(Context context) {
        modelDir = new File(context.getFilesDir(), "zipformer");
        runtimeDir = new File(context.getFilesDir(), "qnn_runtime");
        modelStore = new TokenDecoder(modelDir);
    }

    /**
     * Does the same preparation as transcribe but with no audio, so the first transcribe finds all
     * sessions open and loadSessions returns 0.
     */
    public void warmup(LogSink sink) throws IOException {
        ThreadSnapshots.logThreadSnapshot("asr-warmup.enter", "asr", "zipformer-warmup", Thread.currentThread());
        ensureReady();
        modelStore.ensureLoaded();
        loadSessions(sink);
        resetSessions();
        sink.log("warmup sessions created");
        ThreadSnapshots.logThreadSnapshot("asr-warmup.exit", "asr", "zipformer-warmup", Thread.currentThread());
    }

    /**
     * After this, the next loadSessions finds no open sessions and recreates all three.
     */
    public void invalidateSessions() {
        AppLogger.warning(TAG, String.format(Locale.US,
                "invalidate sessions encoder=%s decoder=%s joiner=%s",
                describeSession(encoder),
                describeSession(decoder),
                describeSession(joiner)));
        close();
    }

    /**
     * Returns null, without throwing, when the features are null, empty or not a multiple of 80.
     * For example, 8000 floats give 100 frames and an audioMs of 1000, counting 10 ms per frame.
     */
    public TranscribeResult transcribe(float[] inputFeatureData, LogSink sink) throws IOException {
        ensureReady();
        modelStore.ensureLoaded();
        // The check runs after ensureReady and ensureLoaded, so those steps happen even for
        // rejected input.
        if (inputFeatureData == null || inputFeatureData.length == 0 || inputFeatureData.length % 80 != 0) {
            AppLog.error("Invalid Zipformer features");
            return null;
        }

        int totalFrames = inputFeatureData.length / 80;
        sink.log("features stats: " + summarizeFeatures(inputFeatureData));
        // The span is ended with the stats on success and marked with the error if anything is
        // thrown.
        TraceLog.Span transcribeSpan = TraceLog.startSpan(
                "zipformer_asr",
                "transcribe",
                "audioMs=" + ((long) totalFrames * 10L) + ", frames=" + totalFrames
        );
        try {
            long loadMs = loadSessions(sink);
            // Resets even reused sessions so every utterance starts from clean native state.
            resetSessions();

            long startMs = SystemClock.elapsedRealtime();
            long audioMs = (long) totalFrames * 10L;
            // Holds the two most recent emitted token ids, starting as {0, 0}. Emitting 5 and then
            // 9 gives {0, 5} and then {5, 9}.
            int[] context = new int[]{0, 0};
            List<Integer> tokens = new ArrayList<>();
            long encoderMs = 0L;
            long decoderMs = 0L;
            long ttftMs = -1L;
            int lastTokenId = 0;
            float lastScore = 0.0f;

            // The decoder runs once on the initial context before any encoder output, so the first
            // joiner call already has decoder output.
            long decoderStart = SystemClock.elapsedRealtime();
            float[] decoderOut = decoder.runDecoder(context);
            decoderMs += SystemClock.elapsedRealtime() - decoderStart;

            // Because each window is 71 frames and the stride is 64, frames 64 to 70 of one window
            // are encoded again at the start of the next.
            for (int start = 0; start < totalFrames; start += ENCODER_STRIDE_FRAMES) {
                float[] encoderInput = extractChunk(inputFeatureData, totalFrames, start);
                long encoderStart = SystemClock.elapsedRealtime();
                float[] encoderOut = encoder.runEncoder(encoderInput);
                encoderMs += SystemClock.elapsedRealtime() - encoderStart;
                if (encoderOut == null) {
                    throw new IOException("Zipformer encoder returned no output");
                }

                // Each 512-float slice is one step, and leftover floats are dropped. For example,
                // 8192 floats give 16 steps.
                int steps = encoderOut.length / 512;
                for (int step = 0; step < steps; step++) {
                    float[] encoderFrame = Arrays.copyOfRange(encoderOut, step * 512, (step + 1) * 512);
                    // One joiner call per encoder step, so at most one token is emitted per step.
                    JoinerResult joinerResult = joiner.runJoiner(encoderFrame, decoderOut);
                    if (joinerResult == null) {
                        throw new IOException("Zipformer joiner returned no output");
                    }
                    lastTokenId = joinerResult.tokenId;
                    lastScore = joinerResult.score;
                    // Token 0 still updates lastTokenId and lastScore, but it is not collected and
                    // does not rerun the decoder.
                    if (joinerResult.tokenId == 0) {
                        continue;
                    }
                    if (ttftMs < 0L) {
                        // Measured from startMs, which is taken after session loading, so loadMs
                        // is not included.
                        ttftMs = SystemClock.elapsedRealtime() - startMs;
                    }
                    tokens.add(joinerResult.tokenId);
                    context[0] = context[1];
                    context[1] = joinerResult.tokenId;
                    decoderStart = SystemClock.elapsedRealtime();
                    // The decoder reruns only after a token is emitted, and its new output is used
                    // for all later steps until the next token.
                    decoderOut = decoder.runDecoder(context);
                    decoderMs += SystemClock.elapsedRealtime() - decoderStart;
                }
                // The end bound uses the literal 71 clamped to totalFrames, matching
                // extractChunk's window length.
                sink.log(String.format(
                        Locale.US,
                        "chunk [%d, %d) -> encoderSteps=%d",
                        start,
                        Math.min(start + 71, totalFrames),
                        steps
                ));
            }

            // rawText may be null; the preview handles that, but the result keeps the value as
            // returned.
            String rawText = modelStore.decode(tokens);
            long totalMs = SystemClock.elapsedRealtime() - startMs;
            String textPreview = rawText == null ? "" : rawText.trim();
            // The preview is cut to 60 characters plus "..." and is used only in the span message.
            if (textPreview.length() > 60) {
                textPreview = textPreview.substring(0, 60) + "...";
            }
            TranscribeResult result = new TranscribeResult(
                    loadMs,
                    totalMs,
                    encoderMs,
                    decoderMs,
                    ttftMs,
                    audioMs,
                    totalFrames,
                    lastTokenId,
                    lastScore,
                    tokens,
                    rawText
            );
            transcribeSpan.end(
                    "audioMs=" + audioMs +
                            ", frames=" + totalFrames +
                            ", encoderMs=" + encoderMs +
                            ", decoderMs=" + decoderMs +
                            ", ttftMs=" + ttftMs +
                            ", tokens=" + tokens.size() +
                            ", text=" + textPreview
            );
            return result;
        } catch (Throwable throwable) {
            transcribeSpan.error(throwable);
            throw throwable;
        }
    }

    @Override
    public void close() {
        // Sessions are counted before release so the trace event reports how many were held;
        // nothing is traced when there are none.
        int sessionCount = 0;
        if (joiner != null) {
            sessionCount++;
        }
        if (decoder != null) {
            sessionCount++;
        }
        if (encoder != null) {
            sessionCount++;
        }
        if (sessionCount > 0) {
            AnalyticsLogger.record("zipformer_asr", "sessions.release.before");
            TraceLog.event("zipformer_asr", "sessions.release", "count=" + sessionCount);
        }
        // Sessions are released in the order joiner, decoder, encoder, and each field is nulled.
        // The "after" record is written even when nothing was open.
        if (joiner != null) {
            joiner.close();
            joiner = null;
        }
        if (decoder != null) {
            decoder.close();
            decoder = null;
        }
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
        AnalyticsLogger.record("zipformer_asr", "sessions.release.after");
    }

    /**
     * Reuse happens only when all three sessions are open; otherwise all three are rebuilt, even
     * if only one was closed. Returns the load time in milliseconds, or 0 on reuse.
     */
    public long loadSessions(LogSink sink) {
        if (encoder != null && encoder.isOpen()
                && decoder != null && decoder.isOpen()
                && joiner != null && joiner.isOpen()) {
            sink.log(String.format(
                    Locale.US,
                    "reusing sessions encoder=%d decoder=%d joiner=%d",
                    encoder.getHandle(),
                    decoder.getHandle(),
                    joiner.getHandle()
            ));
            return 0L;
        }
        sink.log(String.format(
                Locale.US,
                "creating sessions existing encoder=%s decoder=%s joiner=%s",
                describeSession(encoder),
                describeSession(decoder),
                describeSession(joiner)
        ));
        long startMs = SystemClock.elapsedRealtime();
        AnalyticsLogger.record("zipformer_asr", "sessions.load.before");
        // Releases old native handles before new ones are created.
        close();
        encoder = createSession(new File(modelDir, "encoder.bin"), new File(modelDir, "output/encoder"), sink);
        decoder = createSession(new File(modelDir, "decoder.bin"), new File(modelDir, "output/decoder"), sink);
        joiner = createSession(new File(modelDir, "joiner.bin"), new File(modelDir, "output/joiner"), sink);
        long loadMs = SystemClock.elapsedRealtime() - startMs;
        AnalyticsLogger.record("zipformer_asr", "sessions.load.after", "durationMs=" + loadMs);
        TraceLog.event("zipformer_asr", "sessions.load", "durationMs=" + loadMs + ", count=3");
        return loadMs;
    }

    /**
     * A native handle of 0 is reported as a span failure but still returned. The resulting session
     * is not open, so the next loadSessions rebuilds all three.
     */
    public NativeSession createSession(File modelFile, File outputDir, LogSink sink) {
        String modelName = modelFile.getName();
        AnalyticsLogger.record("zipformer_asr", "session.create.before", "model=" + modelName);
        ThreadSnapshots.logThreadSnapshot("asr-session.create.before", "asr", modelName, Thread.currentThread());
        TraceLog.Span span = TraceLog.startSpan("zipformer_asr", "session.create", "model=" + modelName);
        long handle = 0L;
        try {
            // The placeholder input list passed here is written by writeConfigFiles, so
            // ensureReady must run before any session is created.
            handle = NativeZipformerBridge.createContextSession(
                    new File(runtimeDir, "libQnnHtp.so").getAbsolutePath(),
                    new File(runtimeDir, "libQnnSystem.so").getAbsolutePath(),
                    new File(runtimeDir, "cdsp").getAbsolutePath(),
                    modelFile.getAbsolutePath(),
                    new File(modelDir, "input_list_placeholder.txt").getAbsolutePath(),
                    outputDir.getAbsolutePath()
            );
            if (handle == 0L) {
                span.fail("native createContextSession returned 0");
            } else {
                span.end("model=" + modelName + ", handle=" + handle);
            }
        } catch (Throwable throwable) {
            span.error(throwable);
            throw throwable;
        } finally {
            AnalyticsLogger.record("zipformer_asr", "session.create.after", "model=" + modelName + ", handle=" + handle);
            ThreadSnapshots.logThreadSnapshot("asr-session.create.after", "asr", modelName, Thread.currentThread());
        }
        sink.log("session created: " + modelFile.getName());
        return new NativeSession(handle);
    }

    /**
     * Null or closed sessions are skipped, so calling this before loadSessions only logs.
     */
    public void resetSessions() {
        AppLogger.info(TAG, String.format(Locale.US,
                "reset sessions encoder=%s decoder=%s joiner=%s",
                describeSession(encoder),
                describeSession(decoder),
                describeSession(joiner)));
        if (encoder != null && encoder.isOpen()) {
            encoder.reset();
        }
        if (decoder != null && decoder.isOpen()) {
            decoder.reset();
        }
        if (joiner != null && joiner.isOpen()) {
            joiner.reset();
        }
    }

    /**
     * ready is set only after both steps succeed. If either throws, the next call retries; after
     * success the files are not rewritten by this instance.
     */
    public void ensureReady() throws IOException {
        if (ready) {
            return;
        }
        ensureDirectories();
        writeConfigFiles();
        ready = true;
    }

    /**
     * Creates the cdsp folder passed to createSession and one output folder per session.
     */
    public void ensureDirectories() throws IOException {
        ensureDirectory(new File(runtimeDir, "cdsp"));
        ensureDirectory(new File(modelDir, "output/encoder"));
        ensureDirectory(new File(modelDir, "output/decoder"));
        ensureDirectory(new File(modelDir, "output/joiner"));
    }

    public void writeConfigFiles() throws IOException {
        String extConfigPath = new File(modelDir, "htp_backend_ext_config.json").getAbsolutePath();
        // HtpConfigFile.json points at htp_backend_ext_config.json by absolute path, so both must
        // stay in modelDir together.
        String backendExtensionsConfig = "{\n" +
                "  \"backend_extensions\": {\n" +
                "    \"shared_library_path\": \"" + new File(runtimeDir, "libQnnHtpNetRunExtensions.so").getAbsolutePath() + "\",\n" +
                "    \"config_file_path\": \"" + extConfigPath + "\"\n" +
                "  }\n" +
                "}\n";
        String extConfig = "{\n" +
                "  \"devices\": [\n" +
                "    {\n" +
                "      \"cores\": [\n" +
                "        {\n" +
                "          \"perf_profile\": \"balanced\"\n" +
                "        }\n" +
                "      ]\n" +
                "    }\n" +
                "  ]\n" +
                "}\n";
        // writeBytes truncates existing files, so every first ensureReady overwrites the previous
        // contents.
        writeBytes(new File(modelDir, "HtpConfigFile.json"), backendExtensionsConfig.getBytes(StandardCharsets.UTF_8));
        writeBytes(new File(modelDir, "htp_backend_ext_config.json"), extConfig.getBytes(StandardCharsets.UTF_8));
        writeBytes(new File(modelDir, "input_list_placeholder.txt"), "\n".getBytes(StandardCharsets.US_ASCII));
    }

    // Copies up to TOTAL_CHUNK_FRAMES frames starting at offset; the remainder stays zero-padded.
    public float[] extractChunk(float[] features, int totalFrames, int offset) {
        // A fresh zero-filled array is allocated per call, so padding from an earlier chunk never
        // leaks in.
        float[] chunk = new float[TOTAL_CHUNK_FRAMES * FEATURE_DIM];
        // For 150 frames at offset 128, 22 frames are copied. An offset at or past totalFrames
        // copies nothing and returns an all-zero chunk.
        int importantFrames = Math.max(0, Math.min(TOTAL_CHUNK_FRAMES, totalFrames - offset));
        if (importantFrames > 0) {
            System.arraycopy(
                    features,
                    offset * FEATURE_DIM,
                    chunk,
                    0,
                    importantFrames * FEATURE_DIM
            );
        }
        return chunk;
    }

    /**
     * Gives "null" for a missing session, "closed" for a zero handle, or the handle number.
     */
    public static String describeSession(NativeSession session) {
        if (session == null) {
            return "null";
        }
        return session.isOpen() ? Long.toString(session.getHandle()) : "closed";
    }

    /**
     * Only checks that each file exists; sizes and contents are not examined.
     */
    public MissingAssets verifyAssets() {
        List<String> missing = new ArrayList<>();
        collectMissing(missing, runtimeDir, runtimeLibraryNames(), "qnn_runtime/");
        collectMissing(missing, modelDir, modelFileNames(), "zipformer/");
        return new MissingAssets(modelDir, missing);
    }

    /**
     * Appends to out in the order of relativePaths, so the result is runtime entries first, then
     * model entries.
     */
    public static void collectMissing(List<String> out, File root, List<String> relativePaths, String prefix) {
        for (String relative : relativePaths) {
            File file = new File(root, relative);
            if (!file.exists()) {
                out.add(prefix + relative);
            }
        }
    }

    public List<String> modelFileNames() {
        return Arrays.asList(
                "encoder.bin",
                "decoder.bin",
                "joiner.bin",
                "tokens.txt"
        );
    }

    /**
     * Two names depend on LocalRtcAssetInstaller.getHtpArch(); the Skel library is expected inside
     * the cdsp folder that createSession passes as its own path.
     */
    public List<String> runtimeLibraryNames() {
        return Arrays.asList(
                "libQnnHtp.so",
                "libQnnSystem.so",
                "libQnnHtpPrepare.so",
                "libQnnHtpNetRunExtensions.so",
                "libQnnHtp" + LocalRtcAssetInstaller.getHtpArch() + "Stub.so",
                "cdsp/libQnnHtp" + LocalRtcAssetInstaller.getHtpArch() + "Skel.so"
        );
    }

    /**
     * An existing directory is left untouched. An existing non-directory, or a failed mkdirs, is
     * reported through IoErrors.fail.
     */
    public static void ensureDirectory(File dir) throws IOException {
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                IoErrors.fail("Path is not a directory: ", dir.getAbsolutePath());
                return;
            }
            return;
        }
        if (!dir.mkdirs()) {
            IoErrors.fail("Failed to create directory: ", dir.getAbsolutePath());
        }
    }

    /**
     * Creates the parent first; try-with-resources closes the stream even when write throws.
     */
    public static void writeBytes(File file, byte[] bytes) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            ensureDirectory(parent);
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
        }
    }

    /**
     * peak and mean use absolute values, while rms uses signed values. For {-3, 4} this gives peak
     * 4.000, mean 3.500 and rms 3.536.
     */
    public static String summarizeFeatures(float[] features) {
        if (features == null || features.length == 0) {
            return "len=0";
        }
        double sum = 0.0;
        double sumSq = 0.0;
        float maxAbs = 0.0f;
        for (float value : features) {
            float abs = value < 0 ? -value : value;
            if (abs > maxAbs) {
                maxAbs = abs;
            }
            sum += abs;
            sumSq += (double) value * value;
        }
        return String.format(
                Locale.US,
                "len=%d, peak=%.3f, mean=%.3f, rms=%.3f",
                features.length,
                maxAbs,
                sum / features.length,
                Math.sqrt(sumSq / features.length)
        );
    }
}
