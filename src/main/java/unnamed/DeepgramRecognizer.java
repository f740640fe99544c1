/*
 * Streams 16 kHz mono PCM speech to Deepgram over a WebSocket and returns transcripts, or sends
 * the main entry points to DoubaoAsrClient when ApiKeyProvider.useDoubao selects it. The static
 * methods share one DeepgramSession in currentSession, guarded by lock and created or replaced by
 * getOrCreateSession. A round runs startUtterance, then sendAudio or sendAudioChunk calls, then
 * finalizeUtterance. finalizeUtterance sends Finalize and waits on a latch that the listener
 * callbacks release when Results, UtteranceEnd, errors or closes arrive. A daemon scheduler sends
 * KeepAlive while a session idles between rounds, and stopSession detaches and closes the shared
 * session.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * 这个文件实现了RTC实时语音识别，核心使用的是Deepgram流式API
 * 其中Keepalive负责维持WebSocket连接
 */
public abstract class DeepgramRecognizer {

    /**
     * Serves both as the keep-alive scheduling period and as the idle threshold in sendKeepAlive,
     * so a KeepAlive goes out only after at least 3000 ms without audio or other sends.
     */
    private static final long KEEP_ALIVE_INTERVAL_MS = 3000L;

    /**
     * Samples per second for pacing and duration math; it matches sample_rate=16000 in the listen
     * URL, so 1600 samples are 100 ms.
     */
    private static final long SAMPLE_RATE = 16000L;

    // Deepgram 单例HTTP客户端及其超时配置
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(0L, TimeUnit.MILLISECONDS)
            .pingInterval(15L, TimeUnit.SECONDS)
            .addInterceptor(new BackendHost())
            .build();

    /**
     * Guards currentSession; every read and replacement of the shared session goes through it,
     * including the blocking connect inside getOrCreateSession, so getSession callers wait until a
     * connect attempt finishes.
     */
    public static final Object lock = new Object();

    /**
     * The single shared session: set by getOrCreateSession, and set back to null by stopSession or
     * a failed connect.
     */
    public static DeepgramSession currentSession;

    /**
     * One daemon thread runs the keep-alive ticks, so the timer never keeps the process alive on
     * its own.
     */
    public static final ScheduledExecutorService keepAliveExecutor =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "deepgram-keepalive");
                t.setDaemon(true);
                return t;
            });

    /**
     * Reads the shared session under the lock and lets the session decide whether a KeepAlive is
     * due; with no session the tick does nothing.
     */
    public static void keepAliveTick() {
        DeepgramSession session = getSession();
        if (session != null) {
            session.sendKeepAlive();
        }
    }

    static {
        // Scheduled once when the class loads: the first tick runs 3000 ms later, then every 3000
        // ms for the life of the process.
        keepAliveExecutor.scheduleAtFixedRate(
                DeepgramRecognizer::keepAliveTick,
                KEEP_ALIVE_INTERVAL_MS,
                KEEP_ALIVE_INTERVAL_MS,
                TimeUnit.MILLISECONDS
        );
    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    public static String buildListenUrl(String language) {
        return getListenUrl(language);
    }

    public static String describeLatency(long startMs, long endMs) {
        return formatLatency(startMs, endMs);
    }

    public static String transcriptFrom(JSONObject root) {
        return extractTranscript(root);
    }

    public static String errorMessage(Throwable t) {
        return describeError(t);
    }

    public static byte[] encodePcm(short[] samples, int offset, int sampleCount) {
        return toPcmBytes(samples, offset, sampleCount);
    }

    /**
     * 启动一轮 RTC 识别。
     * - 若使用豆包引擎（物理落点：DoubaoAsrClient）则启动 doubao utterance；
     * - 否则连接/准备 Deepgram WebSocket 并启动一轮识别。
     * @param context 用于读取配置与必要资源
     */
    public static void startUtterance(Context context) {
        // The engine choice is checked first, so no Deepgram session is created when the
        // DoubaoAsrClient path applies.
        if (ApiKeyProvider.useDoubao(context, null)) {
            DoubaoAsrClient.startUtterance();
            return;
        }
        // May open a new socket and block up to 10 s in connect; starting a second round on an
        // active session throws IOException unchecked.
        DeepgramSession session = getOrCreateSession(context);
        session.startUtterance();
    }

    /**
     * 拼接 Deepgram 流式识别地址：nova-3 模型，16kHz 单声道 linear16 PCM，
     * 开启中间结果、智能格式化、标点、端点检测与 VAD 事件。
     */
    public static String getListenUrl(String language) {
        return "wss://api.deepgram.com/v1/listen?model=nova-3&language=" + language
                + "&interim_results=true&smart_format=true&punctuate=true&endpointing=500&utterance_end_ms=1000&vad_events=true&encoding=linear16&sample_rate=16000&channels=1";
    }

    /**
     * 发送一段音频 PCM。
     * - 若使用豆包引擎（物理落点：DoubaoAsrClient）则交给豆包处理；
     * - 否则若存在有效 Deepgram 会话则发送至 WebSocket。
     * @param samples PCM 数据
     * @param sampleCount 实际样本数
     * @throws IOException 网络发送失败
     */
    public static void sendAudio(short[] samples, int sampleCount) throws IOException {
        // The DoubaoAsrClient branch runs before the null and count checks, so those checks apply
        // only to Deepgram.
        if (ApiKeyProvider.useDoubao(null, null)) {
            DoubaoAsrClient.writeAudio(samples, sampleCount);
            return;
        }
        if (samples == null || sampleCount <= 0) {
            return;
        }
        DeepgramSession session = getSession();
        if (session != null) {
            // The count is clamped to the array length: 1000 samples with sampleCount 1600 sends
            // 1000 samples, that is 2000 bytes.
            session.sendAudio(samples, Math.min(samples.length, sampleCount));
        } else {
            AppLog.report("Deepgram streaming session is not connected");
        }
    }

    /**
     * 预热并验证流式识别可用（Deepgram 建连或豆包凭据校验）。
     */
    public static void prepareSession(Context context) {
        if (ApiKeyProvider.useDoubao(context, null)) {
            DoubaoAsrClient.validateCredentials();
            return;
        }
        // The returned session is discarded; only the side effect of connecting or reusing the
        // socket matters here.
        getOrCreateSession(context);
    }

    /**
     * 识别一整段 PCM 并返回最终文本：
     * - 若使用豆包引擎（物理落点：DoubaoAsrClient）则交给豆包识别；
     * - 否则按每帧 1600 个样本（100ms）以实时节奏发送给 Deepgram，再等待 finalize 拼接最终转写；
     * - 输入为空时取消当前轮次并返回空串。
     * @param samples PCM 数据
     */
    public static String recognizeShorts(Context context, short[] samples) {
        if (ApiKeyProvider.useDoubao(context, null)) {
            return DoubaoAsrClient.recognizeShorts(samples);
        }
        // An empty input ends any round in progress instead of sending nothing to Deepgram.
        if (samples == null || samples.length == 0) {
            cancel();
            return "";
        }
        DeepgramSession session = getOrCreateSession(context);
        // Audio is streamed only when this call starts the round; if an utterance is already
        // active the samples are not sent and that round is finalized as it stands.
        if (!session.isUtteranceActive()) {
            session.startUtterance();
            // startUtterance logs and returns without activating when the socket is not open, and
            // this recheck turns that into a null result.
            if (!session.isUtteranceActive()) {
                return null;
            }
            // Deadlines accumulate from the start so time spent sending is absorbed: 4000 samples
            // go as 1600, 1600 and 800 with deadlines at +100, +200 and +250 ms.
            long nextSendMs = SystemClock.elapsedRealtime();
            for (int offset = 0; offset < samples.length; offset += 1600) {
                int count = Math.min(1600, samples.length - offset);
                session.sendAudioChunk(samples, offset, count);
                nextSendMs += count * 1000L / SAMPLE_RATE;
                long waitMs = nextSendMs - SystemClock.elapsedRealtime();
                if (waitMs > 0L) {
                    SystemClock.sleep(waitMs);
                }
            }
        }
        // Sends Finalize and waits for the transcript; finalizeUtterance decides between text,
        // empty string, null and a thrown IOException.
        return session.finalizeUtterance();
    }

    /**
     * 取消当前 RTC 轮次并清理状态：
     * - 豆包：DoubaoAsrClient.clearUtterance()；
     * - Deepgram：重置当前 Session 的轮次状态。
     */
    public static void cancel() {
        // The two cancel paths are exclusive; on the Deepgram side only the round state is reset
        // and the socket stays open for reuse.
        if (ApiKeyProvider.useDoubao(null, null)) {
            DoubaoAsrClient.clearUtterance();
            return;
        }
        DeepgramSession session = getSession();
        if (session != null) {
            session.resetUtterance();
        }
    }

    /**
     * 关闭当前识别会话：
     * - 豆包：DoubaoAsrClient.endUtterance()；
     * - Deepgram：关闭 WebSocket 与资源。
     */
    public static void stopSession() {
        // DoubaoAsrClient is ended unconditionally, whichever engine is selected.
        DoubaoAsrClient.endUtterance();
        final DeepgramSession toClose;
        // The session is detached under the lock but closed outside it, so socket shutdown does
        // not hold up other callers.
        synchronized (lock) {
            toClose = currentSession;
            currentSession = null;
        }
        if (toClose != null) {
            toClose.close("rtc_stop");
        }
    }

    public static DeepgramSession getSession() {
        synchronized (lock) {
            return currentSession;
        }
    }

    public static String formatLatency(long startMs, long endMs) {
        // A zero or negative end means the event never happened: formatLatency(500, 0) gives n/a,
        // (100, 350) gives 250, and an end before the start clamps to 0.
        if (endMs <= 0L) {
            return "n/a";
        }
        return String.valueOf(Math.max(0L, endMs - startMs));
    }

    public static DeepgramSession getOrCreateSession(Context context) {
        // A missing key returns null without touching the shared session.
        String apiKey = ApiKeyProvider.getDeepgramApiKey();
        //检查 API Key，为空直接拒绝
        if (TextUtils.isEmpty(apiKey)) {
            AppLog.report("DEEPGRAM_API_KEY is empty");
            return null;
        }

        //解析模型名称
        ApiKeyProvider.ModelSelection modelSelection = ApiKeyProvider.resolveSelection(context, null);

        //是否可以复用之前的WebSocket连接
        synchronized (lock) {
            // Reuse needs an existing session whose socket is still open and whose url matches the
            // current model selection; any mismatch closes the old session first.
            if (currentSession == null || !currentSession.isOpen()
                    || !TextUtils.equals(currentSession.url, modelSelection.url)) {
                if (currentSession != null) {
                    currentSession.close("reconnect");   //进行关闭重连
                }

                //创建新会话
                DeepgramSession session = new DeepgramSession(modelSelection.url, apiKey);
                // Published before connect completes; because the lock is held throughout, no
                // other caller sees it until connect returns or fails.
                currentSession = session;
                try {
                    session.connect();      //不能复用WebSocket的情况，就新建WebSocket连接
                } catch (IOException e) {
                    // Cleared only if it still points at this session, then the half-open socket
                    // is closed and the IOException is rethrown unchecked.
                    if (currentSession == session) {
                        currentSession = null;
                    }
                    session.close("connect_failed");
                    throw sneakyThrow(e);
                }
            }
            return currentSession;
        }
    }

    // 取 channel.alternatives[0].transcript，缺失时返回空串
    public static String extractTranscript(JSONObject root) {
        // Any missing level yields an empty string: no channel, no or empty alternatives, or a
        // first entry that is not an object.
        JSONObject channel = root.optJSONObject("channel");
        if (channel == null) {
            return "";
        }
        JSONArray alternatives = channel.optJSONArray("alternatives");
        if (alternatives != null && alternatives.length() != 0) {
            JSONObject first = alternatives.optJSONObject(0);
            if (first == null) {
                return "";
            }
            return first.optString("transcript", "").trim();
        }
        return "";
    }

    public static String describeError(Throwable t) {
        // A Throwable without a message falls back to its toString, and a null Throwable becomes
        // the text null.
        if (t != null && t.getMessage() != null) {
            return t.getMessage();
        }
        return String.valueOf(t);
    }

    // 16 位 PCM 样本转为小端字节序
    public static byte[] toPcmBytes(short[] samples, int offset, int sampleCount) {
        // Two bytes per sample, low byte first: 0x1234 becomes 0x34, 0x12, and -2 becomes 0xFE,
        // 0xFF.
        byte[] bytes = new byte[sampleCount * 2];
        for (int i = 0; i < sampleCount; i++) {
            short sample = samples[offset + i];
            int index = i * 2;
            bytes[index] = (byte) (sample & 0xff);
            // The shift copies the sign bit, but masking with 0xff keeps only the high byte.
            bytes[index + 1] = (byte) (sample >> 8 & 0xff);
        }
        return bytes;
    }

    // 在未声明受检异常的方法中抛出 IOException
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked, so T is inferred as RuntimeException at call
        // sites and the checked exception escapes without a throws clause; callers write throw
        // sneakyThrow(e) so the compiler sees that path end.
        throw (T) thrown;
    }

    /**
     * Deepgram流式引擎
     */
    public static final class DeepgramSession extends WebSocketListener {

        //Deepgram API Key
        public final String apiKey;

        //用于拼接 WebSocket URL 的语言参数
        public final String url;

        //线程锁
        public final Object lock = new Object();

        /**
         * Set true only in onOpen, and false on failure, on close, on an Error message or in
         * close(); isOpen also checks closing and socket.
         */
        public final AtomicBoolean open = new AtomicBoolean(false);

        /**
         * Single use: released by onOpen on success or by recordError on failure, so connect wakes
         * on either outcome.
         */
        public final CountDownLatch connectLatch = new CountDownLatch(1);

        //连接 / 错误信息（可能会出现并发访问，所以需要加锁）
        public final StringBuilder errorBuffer = new StringBuilder();

        //转写文本缓冲区
        public StringBuilder transcriptBuilder = new StringBuilder();

        //Deepgram最近一次返回的转写结果（可能还未确认）
        public String interimText = "";


        /**
         * Guarded by this session's lock together with the other per-round fields below.
         */
        public boolean utteranceActive;

        public WebSocket socket;
        public long connectStartMs;
        public long connectedAtMs;
        /**
         * Volatile because send paths, onOpen and the keep-alive thread all touch it without the
         * lock.
         */
        public volatile long lastActivityMs;
        public volatile boolean closing;

        public boolean utteranceEndPending;
        public boolean finalizeRequested;
        public boolean connectionReused;

        /**
         * Created fresh by each finalizeUtterance and counted down by results, UtteranceEnd,
         * errors or a reset, whichever comes first.
         */
        public CountDownLatch finalizeLatch;

        public long utteranceStartMs;

        /**
         * Zero means no final segment arrived, which buildResult reports as n/a.
         */
        public long lastFinalMs;

        /**
         * Counts only samples the socket accepted; buildResult turns it into audio duration.
         */
        public long sentSamples;

        public DeepgramSession(String url, String apiKey) {
            this.url = url;
            this.apiKey = apiKey;
        }

        //会话连接
        public void connect() throws IOException {
            // This start time feeds the connectMs log once onOpen stamps connectedAtMs.
            connectStartMs = SystemClock.elapsedRealtime();
            Request request = new Request.Builder()
                    .url(getListenUrl(url))
                    .header("Authorization", "Token " + apiKey)
                    .build();
            socket = getHttpClient().newWebSocket(request, this);
            try {
                // The handshake is bounded at 10 s; a timeout throws, while an interrupt restores
                // the flag, logs and returns normally.
                if (!connectLatch.await(10000L, TimeUnit.MILLISECONDS)) {
                    throw new IOException("Deepgram connect timeout");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                ErrorLog.report("Deepgram connect interrupted", e);
                return;
            }
            // recordError also releases the latch, so a non-empty buffer here means the handshake
            // failed.
            synchronized (errorBuffer) {
                if (errorBuffer.length() > 0) {
                    throw new IOException("Deepgram connect failed: " + errorBuffer);
                }
            }
            if (!open.get()) {
                AppLog.report("Deepgram socket closed during connect");
            } else {
                AppLogger.verbose("DeepgramAsr",
                        "[RTC_PERF] provider=Deepgram, stage=preconnect, connectMs="
                                + Math.max(0L, connectedAtMs - connectStartMs));
            }
        }

        //channel.alternatives[0].transcript 取得到Deepgram的识别文本
        //is_final 是否是最终确认
        //speech_final 说话人是否真正说完了这一轮
        //from_finalize 是否来自你发送的 finalize
        public void handleResults(JSONObject root) {
            // Parsing happens outside the lock; only the state updates are serialized.
            String text = extractTranscript(root);
            boolean isFinal = root.optBoolean("is_final", false);
            boolean speechFinal = root.optBoolean("speech_final", false);
            boolean fromFinalize = root.optBoolean("from_finalize", false);
            synchronized (lock) {
                // Results arriving between rounds are dropped.
                if (!utteranceActive) {
                    return;
                }
                if (!TextUtils.isEmpty(text)) {
                    if (utteranceEndPending) {
                        utteranceEndPending = false;
                    }
                    interimText = text;
                    // Final segments are joined with single spaces, while interim text is kept
                    // only as the latest guess; finals hello then world give hello world.
                    if (isFinal) {
                        if (transcriptBuilder.length() > 0) {
                            transcriptBuilder.append(' ');
                        }
                        transcriptBuilder.append(text);
                        lastFinalMs = SystemClock.elapsedRealtime();
                    }
                }
                if (speechFinal) {
                    utteranceEndPending = true;
                }
                // A result triggered by Finalize always releases the waiting finalize;
                // speech_final alone does so only when no finalize was requested.
                if (fromFinalize || (!finalizeRequested && speechFinal)) {
                    signalFinalized();
                }
            }
        }

        public void startUtterance() {
            if (!isOpen()) {
                AppLog.report("Deepgram socket is not open");
                return;
            }
            synchronized (lock) {
                // Overlapping rounds are rejected with an unchecked IOException; cancel or
                // finalize must end the previous round first.
                if (utteranceActive) {
                    throw sneakyThrow(new IOException("Deepgram utterance is already active"));
                }
                utteranceActive = true;
                utteranceEndPending = false;
                finalizeRequested = false;
                finalizeLatch = null;
                transcriptBuilder.setLength(0);
                interimText = "";
                utteranceStartMs = SystemClock.elapsedRealtime();
                lastFinalMs = 0L;
                sentSamples = 0L;
                long againStart = connectedAtMs;
                // Reused means the socket was open more than 50 ms before the round began:
                // connected at 1000 and started at 1040 gives false, started at 1200 gives true.
                connectionReused = againStart > 0L && utteranceStartMs - againStart > 50L;
            }
        }

        public void sendAudio(short[] samples, int sampleCount) {
            sendAudioChunk(samples, 0, sampleCount);
        }

        /**
         * 真正把PCM样本发给Deepgram
         */
        public void sendAudioChunk(short[] samples, int offset, int sampleCount) {
            // The round is checked under the lock but the send happens outside it, so a slow send
            // does not block result handling.
            synchronized (lock) {
                if (!utteranceActive) {
                    throw sneakyThrow(new IOException("Deepgram utterance is not active"));
                }
            }
            WebSocket currentSocket = socket;
            if (!isOpen() || currentSocket == null) {
                AppLog.report("Deepgram socket disconnected while streaming");
                return;
            }
            byte[] pcmBytes = toPcmBytes(samples, offset, sampleCount);
            // A false return means OkHttp refused the frame; the chunk is then dropped and not
            // counted.
            if (!currentSocket.send(ByteString.of(pcmBytes))) {
                AppLog.report("Deepgram rejected audio chunk");
                return;
            }
            // Marks activity so the keep-alive tick skips sending while audio flows.
            lastActivityMs = SystemClock.elapsedRealtime();
            synchronized (lock) {
                sentSamples += sampleCount;
            }
        }

        public String finalizeUtterance() {
            final long finalizeStartMs = SystemClock.elapsedRealtime();
            final CountDownLatch latch;
            // An inactive round yields an empty string; the latch is installed before Finalize is
            // sent, so a quick reply cannot be missed.
            synchronized (lock) {
                if (!utteranceActive) {
                    return "";
                }
                finalizeRequested = true;
                latch = new CountDownLatch(1);
                finalizeLatch = latch;
            }
            WebSocket currentSocket = socket;
            // Any failure to send Finalize ends the round and returns null.
            if (!isOpen() || currentSocket == null
                    || !currentSocket.send("{\"type\":\"Finalize\"}")) {
                resetUtterance();
                AppLog.report("Deepgram finalize send failed");
                return null;
            }
            lastActivityMs = SystemClock.elapsedRealtime();
            try {
                // Waits at most 6 s; a timeout ends the round and throws IOException unchecked.
                if (!latch.await(6000L, TimeUnit.MILLISECONDS)) {
                    resetUtterance();
                    throw sneakyThrow(new IOException("Deepgram finalize timeout"));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                resetUtterance();
                ErrorLog.report("Deepgram finalize interrupted", e);
                return null;
            }
            synchronized (errorBuffer) {
                // An error fails the round only if the socket is also no longer open; otherwise
                // the text gathered so far is returned.
                if (errorBuffer.length() > 0 && !open.get()) {
                    resetUtterance();
                    throw sneakyThrow(new IOException("Deepgram stream failed: " + errorBuffer));
                }
            }
            synchronized (lock) {
                // buildResult runs under the lock because it reads and then resets the round
                // state.
                return buildResult(SystemClock.elapsedRealtime(),
                        SystemClock.elapsedRealtime() - finalizeStartMs);
            }
        }

        public void sendKeepAlive() {
            // No keep-alive is sent during a round or on a closed socket.
            if (!isOpen() || isUtteranceActive()) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            long idleMs = now - lastActivityMs;
            if (idleMs >= KEEP_ALIVE_INTERVAL_MS) {
                WebSocket currentSocket = socket;
                if (currentSocket != null
                        && currentSocket.send("{\"type\":\"KeepAlive\"}")) {
                    lastActivityMs = now;
                }
            }
        }

        public void resetUtterance() {
            synchronized (lock) {
                resetState();
            }
        }

        /**
         * Callers must hold lock; counting down a pending latch wakes a blocked finalizeUtterance,
         * which then builds its result from the cleared buffers.
         */
        public final void resetState() {
            utteranceActive = false;
            utteranceEndPending = false;
            finalizeRequested = false;
            if (finalizeLatch != null) {
                finalizeLatch.countDown();
            }
            finalizeLatch = null;
            transcriptBuilder.setLength(0);
            interimText = "";
            sentSamples = 0L;
        }

        public final String buildResult(long finishMs, long finalizeMs) {
            // Joined finals win, and if none arrived the last interim text is used; for audioMs,
            // 48000 sent samples give 3000 ms.
            String result = transcriptBuilder.toString().trim();
            if (result.isEmpty()) {
                result = interimText.trim();
            }
            long audioMs = sentSamples * 1000L / SAMPLE_RATE;
            AppLogger.verbose("DeepgramAsr", "[RTC_PERF] provider=Deepgram"
                    + ", connectionReused=" + connectionReused
                    + ", finalizeMs=" + Math.max(0L, finalizeMs)
                    + ", totalUtteranceMs=" + Math.max(0L, finishMs - utteranceStartMs)
                    + ", lastFinalMs=" + formatLatency(utteranceStartMs, lastFinalMs)
                    + ", audioMs=" + audioMs
                    + ", textChars=" + result.length());
            resetState();
            return result;
        }

        public boolean isOpen() {
            // All three must hold; close() sets closing first, so the session reads as closed even
            // before the socket is released.
            return !closing && open.get() && socket != null;
        }

        public boolean isUtteranceActive() {
            synchronized (lock) {
                return utteranceActive;
            }
        }

        public final void signalFinalized() {
            // Does nothing unless a finalize is waiting; callers hold lock.
            if (finalizeLatch != null) {
                finalizeLatch.countDown();
            }
        }

        public void close(String reason) {
            // The flags are flipped before taking the lock, so concurrent senders see a closed
            // session at once.
            closing = true;
            open.set(false);
            synchronized (lock) {
                resetState();
            }
            WebSocket webSocket = socket;
            socket = null;
            if (webSocket != null) {
                try {
                    // CloseStream is sent before the normal 1000 close, and exceptions from an
                    // already dead socket are swallowed.
                    webSocket.send("{\"type\":\"CloseStream\"}");
                    webSocket.close(1000, reason);
                } catch (Throwable ignored) {
                }
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Stamps the connect time for reuse detection and logs, and counts as activity, so
            // keep-alive waits a full interval.
            connectedAtMs = SystemClock.elapsedRealtime();
            lastActivityMs = connectedAtMs;
            open.set(true);
            connectLatch.countDown();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject root = new JSONObject(text);
                String type = root.optString("type");
                // Other message types are ignored, and parse failures are only logged so the
                // listener keeps running.
                if ("Results".equals(type)) {
                    handleResults(root);
                } else if ("UtteranceEnd".equals(type)) {
                    synchronized (lock) {
                        // UtteranceEnd always releases a waiting finalize, even when no text has
                        // arrived.
                        if (utteranceActive && !finalizeRequested
                                && transcriptBuilder.length() > 0) {
                            utteranceEndPending = true;
                        }
                        signalFinalized();
                    }
                } else if ("Error".equals(type)) {
                    // An Error message marks the socket closed and records the description,
                    // falling back to the raw JSON text.
                    open.set(false);
                    recordError(root.optString("description", text));
                }
            } catch (Throwable t) {
                AppLogger.warning("DeepgramAsr", "parse message failed: " + describeError(t));
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            open.set(false);
            String errorMessage = describeError(t);
            // With an HTTP response the status is prefixed, for example http 401 followed by the
            // message.
            if (response != null) {
                errorMessage = "http " + response.code() + " " + errorMessage;
            }
            recordError(errorMessage);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            open.set(false);
            // Even a normal close is recorded as an error, so a waiting connect or finalize wakes.
            recordError("closed " + code + " " + reason);
        }

        public final void recordError(String message) {
            synchronized (errorBuffer) {
                // Only the first message is kept; later ones are dropped.
                if (errorBuffer.length() == 0) {
                    errorBuffer.append(message);
                }
            }
            // Releasing both latches wakes whichever call is blocked, and each then decides from
            // errorBuffer and open.
            connectLatch.countDown();
            synchronized (lock) {
                if (finalizeLatch != null) {
                    finalizeLatch.countDown();
                }
            }
        }
    }
}
