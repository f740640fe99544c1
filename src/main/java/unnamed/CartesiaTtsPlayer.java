/*
 * Streams synthesized speech from a WebSocket into an AudioTrack, or hands the work to
 * DoubaoTtsPlayer when ApiKeyProvider selects that path. speak takes a connection from
 * acquireSocket, registers a SynthesisRequest on the CartesiaSocket, sends one JSON request, then
 * polls the request's chunk queue and writes each PCM chunk to an AudioTrack until the empty end
 * marker arrives. The socket's listener callbacks run on OkHttp threads and feed that queue
 * through addChunk, finish and fail. Static state (activeSocket under lock, playing,
 * stopRequested, currentTrack) lets stopPlayback, pausePlayback and closeSocket cut a running
 * speak short from another thread. A failed request closes the shared socket so the next call
 * reconnects.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public abstract class CartesiaTtsPlayer {
    /**
     * A read timeout of 0 turns off OkHttp's per-read timeout, so an idle socket between requests
     * is not dropped; pings every 15 s keep it alive, and chunk gaps are timed by the poll in
     * speak instead. BackendHost is added as an application interceptor.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .addInterceptor(new BackendHost())
            .build();
    /**
     * End-of-stream sentinel queued by SynthesisRequest.finish; speak compares it by identity, so
     * no decoded chunk can be mistaken for it, and addChunk drops empty payloads anyway.
     */
    public static final byte[] emptyChunk = new byte[0];
    /**
     * Guards every read and swap of activeSocket; acquireSocket holds it through the whole
     * connect, so stopPlayback or closeSocket can wait up to the 10 s connect timeout.
     */
    public static final Object lock = new Object();
    /**
     * Set by stopPlayback and pausePlayback from any thread and cleared at the start of each speak
     * that reaches the service; checked by the chunk loop, the write loop and waitForPlayback.
     */
    public static final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Allows one speak at a time: speak claims it with compareAndSet and resets it in its finally,
     * and a second concurrent call returns at once.
     */
    public static final AtomicBoolean playing = new AtomicBoolean(false);

    public static CartesiaSocket activeSocket;
    /**
     * Volatile so pausePlayback, on another thread, sees the track speak is writing to.
     */
    public static volatile AudioTrack currentTrack;

    /**
     * Warms whichever path speak will take: fetches Doubao credentials, or opens or reuses the
     * shared socket when a key is present and logs whether it was reused and how long connecting
     * took.
     */
    public static void preconnect(Context context) throws IOException {
        if (ApiKeyProvider.useDoubaoTts(context, null)) {
            DoubaoTtsPlayer.prefetchCredentials();
        } else {
            String key = ApiKeyProvider.getCartesiaApiKey();
            if (!TextUtils.isEmpty(key)) {
                ConnectResult result = acquireSocket();
                AppLogger.info("CartesiaTts", "[RTC_PERF] provider=Cartesia, stage=preconnect"
                        + ", connectionReused=" + result.reused
                        + ", connectMs=" + result.connectMs);
            } else {
                AppLog.report("CARTESIA_API_KEY is empty");
            }
        }
    }

    /**
     * Blocks the calling thread until playback ends, is stopped or fails. Empty text, a missing
     * key or an already active playback return quietly; connection, timeout, audio and service
     * errors throw IOException. On success the callbacks run onStart, onFirstAudio once, then
     * onComplete; a stop or a false shouldContinue ends with onStop instead.
     */
    public static void speak(Context context, String text, Boolean preciseModel, PlaybackCallback callback) throws IOException {
        // Checked before routing to either provider, so a caller that has already given up starts
        // no synthesis at all.
        if (callback != null && !callback.shouldContinue()) {
            callback.onStop();
            return;
        }
        if (ApiKeyProvider.useDoubaoTts(context, preciseModel)) {
            DoubaoTtsPlayer.synthesizeAndPlay(text, callback);
            return;
        }

        // Null text counts as empty, and whitespace-only text returns here with no callback and
        // without claiming playing.
        String clean = text == null ? "" : text.trim();
        if (TextUtils.isEmpty(clean)) return;
        String key = ApiKeyProvider.getCartesiaApiKey();
        if (TextUtils.isEmpty(key)) {
            AppLog.report("CARTESIA_API_KEY is empty");
            return;
        }
        // Claimed after the cheap early returns so those need not release it; the finally below
        // resets it.
        if (!playing.compareAndSet(false, true)) {
            AppLog.report("Cartesia playback is already active");
            return;
        }
        ApiKeyProvider.ModelSelection selection = ApiKeyProvider.resolveSelection(context, preciseModel);
        long startTime = SystemClock.elapsedRealtime();
        // Cleared per call so a stop aimed at an earlier playback does not cancel this one; a
        // stopPlayback that runs before this line has no effect on this call.
        stopRequested.set(false);
        AppLogger.info("CartesiaTts", "speak start: lang=" + selection.language + ", chars=" + clean.length());
        if (callback != null) {
            callback.onStart();
        }
        ConnectResult connection = null;
        SynthesisRequest synthesisRequest = null;
        AudioTrack track = null;
        long totalPcm = 0;
        long lastAudioTime = 0L;
        // The first chunk may take up to 10 s; after the first chunk is written the allowed gap
        // between chunks becomes 15 s.
        long pollTimeoutMs = 10000L;
        // When true, the finally closes the shared socket so the next acquireSocket opens a fresh
        // one.
        boolean connectionFailed = false;
        // Set before a cancellation callback, so that a failing callback does not close the socket.
        boolean cancelled = false;
        try {
            // Reuses the shared socket when young and lightly used, otherwise reconnects; this can
            // block for up to the connect timeout.
            connection = acquireSocket();
            // Checked again because connecting can take seconds; returning here runs the finally,
            // which leaves the socket open for reuse.
            if (callback != null && !callback.shouldContinue()) {
                callback.onStop();
                return;
            }
            // A new context id per request lets onMessage drop replies that belong to an earlier
            // request on the same socket.
            String contextId = "tts_" + UUID.randomUUID();
            synthesisRequest = new SynthesisRequest(contextId, callback);
            // Registered before sending so every reply finds a currentRequest; throws if the
            // socket is not open or another request is still registered.
            connection.socket.startRequest(synthesisRequest);
            String requestJson;
            try {
                requestJson = buildRequestJson(clean, selection, contextId);
            } catch (Exception e) {
                throw new IOException("build Cartesia request failed: " + describeError(e), e);
            }
            // false means the socket is not open or OkHttp would not queue the message, so the
            // socket is marked to be closed.
            if (!connection.socket.send(requestJson)) {
                IOException rtcBindError = new IOException("Cartesia rejected TTS request");
                connectionFailed = true;
                throw rtcBindError;
            }
            // isActive turns false only while no audio has been written and the callback asks to
            // stop; once audio has started, only stopRequested or the end marker ends this loop.
            while (!stopRequested.get()) {
                if (!synthesisRequest.isActive()) {
                    cancelled = true;
                    if (callback != null) {
                        callback.onStop();
                    }
                    return;
                }
                byte[] chunk;
                try {
                    // A null result after the timeout is treated as a dead connection below.
                    chunk = synthesisRequest.chunks.poll(pollTimeoutMs, TimeUnit.MILLISECONDS);
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Cartesia playback interrupted", interruptedException);
                }
                // Checked again because the caller may have cancelled during the wait.
                if (!synthesisRequest.isActive()) {
                    cancelled = true;
                    if (callback != null) {
                        callback.onStop();
                    }
                    return;
                }
                if (chunk == null) {
                    connectionFailed = true;
                    throw new IOException("Cartesia chunk timeout");
                } else if (chunk == emptyChunk) {
                    // The empty chunk marks the end of synthesis.
                    break;
                } else {
                    // The track is created lazily on the first real chunk, so a request that fails
                    // before any audio never opens an output stream.
                    if (track == null) {
                        track = createAudioTrack();
                        if (track == null) {
                            throw new IOException("AudioTrack unavailable");
                        }
                        // Track creation takes time, so cancellation is checked again; the track
                        // is already assigned, so the finally still releases it.
                        if (!synthesisRequest.isActive()) {
                            cancelled = true;
                            if (callback != null) {
                                callback.onStop();
                            }
                            return;
                        }
                        // Published so pausePlayback can pause and flush it from another thread.
                        currentTrack = track;
                        track.play();
                    }
                    int offset = 0;
                    // In stream mode a write may take fewer bytes than offered, so this loops
                    // until the chunk is consumed; a stop mid-chunk leaves the rest unwritten.
                    while (offset < chunk.length && !stopRequested.get()) {
                        if (!synthesisRequest.isActive()) {
                            cancelled = true;
                            if (callback != null) {
                                callback.onStop();
                            }
                            return;
                        }
                        // A negative result is an AudioTrack error code; 0 is also treated as
                        // failure, since the offset would otherwise never advance.
                        int written = track.write(chunk, offset, chunk.length - offset);
                        if (written <= 0) {
                            throw new IOException("AudioTrack write failed: " + written);
                        }
                        offset += written;
                        // Once set, isActive stays true, so shouldContinue can no longer cut
                        // playback short.
                        if (!synthesisRequest.firstAudioReceived) {
                            synthesisRequest.firstAudioReceived = true;
                            lastAudioTime = SystemClock.elapsedRealtime();
                            long firstAudioMs = Math.max(0, lastAudioTime - startTime);
                            AppLogger.info("CartesiaTts", "first audio: ttfaMs=" + firstAudioMs);
                            if (callback != null) {
                                callback.onFirstAudio(firstAudioMs);
                            }
                        }
                    }
                    // Counts bytes actually written, including a chunk cut short by a stop;
                    // waitForPlayback and the duration estimate use this total.
                    totalPcm += (long) offset;
                    pollTimeoutMs = 15000L;
                }
            }
            // After a stop the buffered tail is not waited for; otherwise this blocks until the
            // play head reaches the written frames or the deadline passes.
            if (!stopRequested.get()) {
                waitForPlayback(track, totalPcm);
            }
            // An error can arrive together with the end marker, so the loop can end normally and
            // still fail here, closing the socket. After a stop, the error is the close the stop
            // caused.
            String error = synthesisRequest.getText();
            if (!error.isEmpty() && !stopRequested.get()) {
                connectionFailed = true;
                throw new IOException("Cartesia error: " + error);
            }
            if (stopRequested.get()) {
                if (callback != null) {
                    callback.onStop();
                }
            } else if (totalPcm <= 0) {
                throw new IOException("Cartesia produced no audio");
            } else {
                // 16-bit mono PCM at 24 kHz is 48000 bytes per second.
                long duration = Math.max(1, totalPcm * 1000 / 48000);
                // Worked example: 120000 bytes give 120000 * 1000 / 48000 = 2500 ms; 1 to 47 bytes
                // round to 0, which Math.max lifts to 1.
                if (callback != null) {
                    callback.onComplete(duration);
                }
                // Only requests that complete successfully count toward the six-request reuse
                // limit in acquireSocket.
                connection.socket.incrementRequests();
                long finishTime = SystemClock.elapsedRealtime();
                AppLogger.info("CartesiaTts", "speak done: lang=" + selection.language
                        + ", chars=" + clean.length()
                        + ", pcmBytes=" + totalPcm
                        + ", stopped=false");
                AppLogger.info("CartesiaTts", "[RTC_PERF] provider=Cartesia"
                        + ", connectionReused=" + connection.reused
                        + ", connectMs=" + connection.connectMs
                        + ", connectionAgeMs=" + connection.connectionAgeMs
                        + ", firstAudioMs=" + formatDelta(startTime, lastAudioTime)
                        + ", synthesisDoneMs=" + formatDelta(startTime, synthesisRequest.synthesisDoneAt)
                        + ", audioMs=" + duration
                        + ", totalMs=" + Math.max(0, finishTime - startTime));
            }
        } catch (Throwable e) {
            // A throw while the stream is still open, not cancelled and not stopped also marks the
            // socket for closing, since replies for this context may still arrive on it; throws
            // after the end marker, a cancellation or a stop do not add this.
            if (synthesisRequest != null && !synthesisRequest.done.get()
                    && !cancelled && !stopRequested.get()) {
                connectionFailed = true;
            }
            throw e;
        } finally {
            // Cleared first so a later pausePlayback does not reach the track being released.
            currentTrack = null;
            if (track != null) {
                try {
                    // stop can throw on a track in a bad state; the error is ignored so release
                    // still runs.
                    track.stop();
                } catch (Throwable ignored) {
                }
                track.release();
            }
            // Unregisters the request so the socket can accept the next one; finishRequest
            // compares identity, so a newer registered request is left alone.
            if (connection != null && synthesisRequest != null) {
                connection.socket.finishRequest(synthesisRequest);
            }
            playing.set(false);
            // Closes whatever socket is active at this moment, normally the one this call used.
            if (connectionFailed) {
                closeSocket("request_failed");
            }
        }
    }

    public static boolean isPlaying() {
        return playing.get();
    }

    /**
     * Sets the flag that speak's loops watch, then detaches and closes the shared socket. The
     * close fails the registered request, which queues the end marker, so a speak blocked in poll
     * wakes at once instead of waiting for the timeout.
     */
    public static void stopPlayback() {
        DoubaoTtsPlayer.releaseIdle();
        stopRequested.set(true);
        CartesiaSocket socket;
        synchronized (lock) {
            socket = activeSocket;
            activeSocket = null;
        }
        if (socket != null) {
            socket.closeWith("rtc_stop");
        }
    }

    /**
     * Unlike stopPlayback it silences the track at once, and closes the socket only while a
     * Cartesia playback is running, leaving an idle connection open for reuse.
     */
    public static void pausePlayback() {
        DoubaoTtsPlayer.releaseAll();
        stopRequested.set(true);

        AudioTrack track = currentTrack;
        if (track != null) {
            try {
                track.pause(); // 立即暂停音频输出。
                // flush on the paused track drops audio written but not yet played.
                track.flush();
            } catch (Throwable ignored) {
            }
        }

        if (playing.get()) {
            closeSocket("playback_stopped");
        }
    }

    /**
     * Detaches under lock and closes outside it, so the close and the request failure it triggers
     * run without holding lock; does nothing when no socket is active.
     */
    public static void closeSocket(String reason) {
        CartesiaSocket socket;
        synchronized (lock) {
            socket = activeSocket;
            activeSocket = null;
        }
        if (socket != null) {
            socket.closeWith(reason);
        }
    }

    /**
     * The output format must match createAudioTrack and the byte-rate maths in speak: raw signed
     * 16-bit little-endian PCM at 24000 Hz. The context id sent here is the value onMessage
     * filters replies on.
     */
    public static String buildRequestJson(String text, ApiKeyProvider.ModelSelection selection, String contextId)
            throws JSONException {
        JSONObject outputFormat = new JSONObject()
                .put("container", "raw")
                .put("encoding", "pcm_s16le")
                .put("sample_rate", 24000);

        JSONObject voice = new JSONObject()
                .put("mode", "id")
                .put("id", selection.voiceId);

        JSONObject generationConfig = new JSONObject()
                .put("volume", 1)
                .put("speed", 1);

        return new JSONObject()
                .put("model_id", "sonic-3.5")
                .put("transcript", text)
                .put("voice", voice)
                .put("output_format", outputFormat)
                .put("language", selection.language)
                .put("generation_config", generationConfig)
                .put("context_id", contextId)
                .put("continue", false)
                .put("max_buffer_delay_ms", 0)
                .toString();
    }

    /**
     * Returns null rather than throwing when the platform reports no valid minimum buffer or the
     * track does not initialise; speak turns null into an IOException. The buffer is twice the
     * minimum but at least 8192 bytes: a minimum of 3000 gives max(6000, 8192) = 8192.
     */
    public static AudioTrack createAudioTrack() throws IOException {
        int sampleRate = 24000;
        int minBuffer = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
        if (minBuffer <= 0) {
            ValueLogger.report("AudioTrack min buffer invalid: ", minBuffer);
            return null;
        }
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(Math.max(minBuffer * 2, 8192))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        // An uninitialised track is released before returning null so its native resources are not
        // left behind.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            AppLog.report("AudioTrack init failed");
            return null;
        }
        return track;
    }

    /**
     * Polls every 40 ms until the play head reaches the written frames, the deadline passes or a
     * stop is requested. The deadline is the audio length plus 500 ms: 96000 bytes are 48000
     * frames, giving 2000 + 500 = 2500 ms. An interrupt restores the thread flag; other errors
     * just end the wait.
     */
    public static void waitForPlayback(AudioTrack track, long totalPcmBytes) {
        if (totalPcmBytes > 0) {
            try {
                // Two bytes per frame for mono 16-bit PCM.
                long totalFrames = totalPcmBytes / 2;
                long deadline = System.currentTimeMillis()
                        + (1000L * totalFrames / 24000L)
                        + 500L;
                while (!stopRequested.get()) {
                    if (System.currentTimeMillis() >= deadline) {
                        break;
                    }
                    if (track.getPlaybackHeadPosition() >= totalFrames) {
                        break;
                    }
                    Thread.sleep(40);
                }
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns the shared socket when it is open, younger than 60 s and has served fewer than 6
     * successful requests; otherwise closes it and connects a new one while still holding lock. On
     * a connect failure the new socket is unpublished and closed, and the IOException propagates.
     */
    public static ConnectResult acquireSocket() throws IOException {
        synchronized (lock) {
            long now = SystemClock.elapsedRealtime();
            if (activeSocket != null && activeSocket.isOpen()) {
                // elapsedRealtime keeps counting through deep sleep, so a connection left idle
                // across sleep still ages out.
                long connectionAge = Math.max(0, now - activeSocket.connectedAt);
                if (connectionAge >= 60000
                        || activeSocket.requestCount >= 6) {
                    activeSocket.closeWith("stale_refresh");
                    activeSocket = null;
                } else {
                    return new ConnectResult(activeSocket, true, 0, connectionAge);
                }
            }
            // Reached with a socket that exists but is no longer open, for example after a server
            // close or failure; it is closed before being replaced.
            if (activeSocket != null) {
                activeSocket.closeWith("reconnect");
            }
            CartesiaSocket socket = new CartesiaSocket();
            activeSocket = socket;
            long connectStart = SystemClock.elapsedRealtime();
            try {
                socket.connect();
                // connectedAt is stamped in onOpen, so this is the handshake time: a start at 1000
                // and open at 1180 give 180 ms.
                long connectMs = Math.max(0, socket.connectedAt - connectStart);
                return new ConnectResult(socket, false, connectMs, 0);
            } catch (IOException e) {
                if (activeSocket == socket) {
                    activeSocket = null;
                }
                socket.closeWith("connect_failed");
                throw e;
            }
        }
    }

    /**
     * Prefers the exception message; otherwise uses toString, or "null" for a null throwable.
     */
    public static String describeError(Throwable throwable) {
        if (throwable != null && throwable.getMessage() != null) {
            return throwable.getMessage();
        }
        return String.valueOf(throwable);
    }

    /**
     * 0 marks a timestamp that was never set, such as no audio received, and prints n/a; otherwise
     * the difference is clamped at 0.
     */
    public static String formatDelta(long startedAt, long endedAt) {
        if (endedAt <= 0) return "n/a";
        return String.valueOf(Math.max(0, endedAt - startedAt));
    }

    /**
     * speak polls shouldContinue at entry, after connecting and, through isActive, until first
     * audio; after that it is no longer consulted.
     */
    public interface PlaybackCallback {
        boolean shouldContinue();

        default void onStart() {
        }

        void onFirstAudio(long ttfaMs);

        void onComplete(long audioMs);

        default void onStop() {
        }
    }

    /**
     * Timing for logs: connectMs is 0 for a reused socket, and connectionAgeMs is 0 for a new one.
     */
    public static final class ConnectResult {
        public final CartesiaSocket socket;
        public final boolean reused;
        public final long connectMs;
        public final long connectionAgeMs;

        public ConnectResult(CartesiaSocket socket, boolean reused, long connectMs, long connectionAgeMs) {
            this.socket = socket;
            this.reused = reused;
            this.connectMs = connectMs;
            this.connectionAgeMs = connectionAgeMs;
        }
    }

    /**
     * Listener callbacks arrive on OkHttp threads and are routed to the registered
     * SynthesisRequest; startRequest allows one registered request at a time. The first close or
     * failure message is kept in errorBuffer for connect to report.
     */
    public static final class CartesiaSocket extends WebSocketListener {
        /**
         * Released by onOpen or by recordError on close or failure, so connect wakes on either
         * outcome.
         */
        public final CountDownLatch openLatch = new CountDownLatch(1);
        public final AtomicBoolean open = new AtomicBoolean(false);
        public final StringBuilder errorBuffer = new StringBuilder();
        public volatile WebSocket webSocket;
        /**
         * Set only by closeWith and never reset, so a closed socket is not reused.
         */
        public volatile boolean closed;
        public volatile SynthesisRequest currentRequest;
        public volatile long connectedAt;
        public volatile int requestCount;

        public CartesiaSocket() {
        }

        /**
         * Starts the handshake and blocks up to 10 s for the latch. A recorded error fails the
         * connect; a socket that closed without one only logs here, and isOpen stays false, so
         * startRequest will throw.
         */
        public void connect() throws IOException {
            Request request = new Request.Builder()
                    .url("wss://api.cartesia.ai/tts/websocket?cartesia_version=2026-03-01")
                    .header("X-API-Key", ApiKeyProvider.getCartesiaApiKey())
                    .build();
            webSocket = httpClient.newWebSocket(request, this);
            try {
                // On timeout the pending socket is closed by acquireSocket when it catches this
                // IOException.
                if (!openLatch.await(10000, TimeUnit.MILLISECONDS)) {
                    throw new IOException("Cartesia connect timeout");
                }
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
                String errorMessage = "Cartesia connect interrupted";
                ErrorLog.report(errorMessage, interruptedException);
                throw new IOException(errorMessage, interruptedException);
            }
            synchronized (errorBuffer) {
                if (errorBuffer.length() > 0) {
                    throw new IOException("Cartesia connect failed: " + errorBuffer);
                }
            }
            if (!isOpen()) {
                AppLog.report("Cartesia socket closed during connect");
            }
        }

        // Socket opened.
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            connectedAt = SystemClock.elapsedRealtime();
            open.set(true);
            openLatch.countDown();
        }

        // Text message received.
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Messages whose context_id names a different request are dropped; messages with no
            // context_id go to the current request.
            try {
                JSONObject message = new JSONObject(text);
                SynthesisRequest request = currentRequest;
                if (request == null) return;
                String contextId = message.optString("context_id", "");
                if (!contextId.isEmpty()
                        && !TextUtils.equals(contextId, request.contextId)) {
                    return;
                }
                String type = message.optString("type");
                if ("chunk".equals(type)) {
                    String audio = message.optString("data", "");
                    if (!audio.isEmpty()) {
                        request.addChunk(Base64.decode(audio, Base64.DEFAULT));
                    }
                    // A chunk message can also carry done=true, ending the stream in the same
                    // message.
                    if (message.optBoolean("done", false)) {
                        request.finish();
                    }
                } else if ("done".equals(type) || "flush_done".equals(type)) {
                    request.finish();
                } else if ("error".equals(type)) {
                    // The error text prefers the error field, then message, then the raw JSON.
                    request.fail(message.optString(
                            "error",
                            message.optString("message", text)
                    ));
                }
            } catch (Throwable e) {
                // Unparseable messages are logged and dropped; nothing finishes the request, so
                // speak waits for its poll timeout.
                AppLogger.error("CartesiaTts", "parse message failed: " + describeError(e));
            }
        }

        // Socket closed.
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // A server close is recorded as an error and fails the current request, which ends any
            // speak waiting on it.
            open.set(false);
            recordError("closed " + code + " " + reason);
        }

        // Socket failed.
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            open.set(false);
            String message = response != null
                    ? "http " + response.code() + " " + describeError(t)
                    : describeError(t);
            recordError(message);
        }

        /**
         * Keeps only the first error message, always releases the open latch and fails any
         * registered request.
         */
        public final void recordError(String message) {
            synchronized (errorBuffer) {
                if (errorBuffer.length() == 0) {
                    errorBuffer.append(message);
                }
            }
            openLatch.countDown();
            SynthesisRequest request = currentRequest;
            if (request != null) {
                request.fail(message);
            }
        }

        /**
         * Synchronized with finishRequest so registering and clearing the current request cannot
         * interleave.
         */
        public synchronized void startRequest(SynthesisRequest request) throws IOException {
            if (!isOpen()) {
                throw new IOException("Cartesia socket is not open");
            }
            if (currentRequest != null) {
                throw new IOException("Cartesia request is already active");
            }
            currentRequest = request;
        }

        public synchronized void finishRequest(SynthesisRequest request) {
            if (currentRequest == request) {
                currentRequest = null;
            }
        }

        /**
         * Returns false if the socket is not open or OkHttp refuses to queue the text.
         */
        public boolean send(String text) {
            WebSocket socket = webSocket;
            return isOpen() && socket != null && socket.send(text);
        }

        public boolean isOpen() {
            return !closed && open.get() && webSocket != null;
        }

        /**
         * Marks the socket closed before failing the request, so isOpen is already false when
         * speak wakes. The reference is cleared before closing, so a second call finds none to
         * close; 1000 is the normal-closure code, and errors from close are ignored.
         */
        public void closeWith(String reason) {
            closed = true;
            open.set(false);
            SynthesisRequest request = currentRequest;
            if (request != null) {
                request.fail("connection closed: " + reason);
            }
            WebSocket socket = webSocket;
            webSocket = null;
            if (socket != null) {
                try {
                    socket.close(1000, reason);
                } catch (Throwable ignored) {
                }
            }
        }

        public void incrementRequests() {
            requestCount++;
        }
    }

    /**
     * Per-request mailbox between the listener thread, which produces, and speak, which consumes.
     * The queue is unbounded, so chunks that arrive faster than playback pile up in memory. Only
     * the first finish queues the end marker, and fail keeps only the first error.
     */
    public static final class SynthesisRequest {
        public final String contextId;
        public final PlaybackCallback callback;
        public final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        public final AtomicBoolean done = new AtomicBoolean(false);
        public final StringBuilder textBuffer = new StringBuilder();
        public volatile boolean firstAudioReceived;
        public volatile long synthesisDoneAt;

        public SynthesisRequest(String contextId, PlaybackCallback callback) {
            this.contextId = contextId;
            this.callback = callback;
        }

        /**
         * If the caller cancelled before any audio, incoming audio ends the stream instead of
         * being queued; chunks that arrive after done are dropped.
         */
        public void addChunk(byte[] bytes) {
            if (!isActive()) {
                finish();
                return;
            }
            if (!done.get() && bytes != null && bytes.length > 0) {
                chunks.offer(bytes);
            }
        }

        public void finish() {
            // The timestamp is updated on every call, even repeated ones, while the end marker is
            // queued only once.
            synthesisDoneAt = SystemClock.elapsedRealtime();
            if (done.compareAndSet(false, true)) {
                chunks.offer(emptyChunk);
            }
        }

        public void fail(String message) {
            synchronized (textBuffer) {
                if (textBuffer.length() == 0) {
                    textBuffer.append(message);
                }
            }
            finish();
        }

        public String getText() {
            synchronized (textBuffer) {
                return textBuffer.toString();
            }
        }

        /**
         * True once audio has been written, when there is no callback, or while the callback says
         * to continue.
         */
        public boolean isActive() {
            return firstAudioReceived || callback == null || callback.shouldContinue();
        }
    }
}
