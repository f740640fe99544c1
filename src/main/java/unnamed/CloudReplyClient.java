/*
 * Builds prompts for a language model reply meant to be spoken aloud, and sends them either in one
 * call or as a stream. createRequest pairs a fixed system prompt with the labelled user text in a
 * ReplyRequest. requestReply and streamReply check that request and log its size. They then route
 * it to GeminiClient when FeatureSwitches.isGeminiEnabled() is true, and to BackendLlmProxyClient
 * otherwise. Backend IOExceptions go through translateError, and other backend failures are
 * wrapped in IOException; every throwable then leaves through sneakyThrow, so checked exceptions
 * escape requestReply even though it declares none.
 */
package unnamed;

import java.io.IOException;

public abstract class CloudReplyClient {
    public static ReplyRequest createRequest(String cleanMessage) {
        String systemPrompt = "你是一个中文语音助手，请把回答控制成适合语音播报的简短口语。\n"
                + "要求：\n"
                + "1. 只输出简体中文口语，不要 Markdown、标题、序号、表格、括号解释。\n"
                + "2. 尽量不用英文缩写，改成自然中文说法。\n"
                + "3. 每句尽量不超过二十个字，总长度尽量控制在六十个字以内。\n"
                + "4. 如果用户提问和金铲铲无关，也直接简洁回答，不要拒答。\n"
                + "5. 直接给最终播报内容，不要额外说明。";
        // The label prefix from buildUserContent keeps userContent non-empty even for a null or
        // empty message, so the empty-prompt checks never reject a request built here.
        return new ReplyRequest(systemPrompt, buildUserContent(cleanMessage));
    }

    public static String buildUserContent(String content) {
        return "用户内容：\n" + (content == null ? "" : content);
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static void logPromptSize(ReplyRequest request) {
        String systemPrompt = request.systemPrompt;
        int systemLength = systemPrompt == null ? 0 : systemPrompt.length();
        String userContent = request.userContent;
        int userLength = userContent == null ? 0 : userContent.length();
        // Example: a 200-character system prompt and 50-character user text give total 250 and
        // estTokens 325, since 250 × 1.3 = 325 after rounding.
        int total = systemLength + userLength;
        AppLogger.verbose("CloudRtcReplyClient",
                "Cloud LLM prompt size: system=" + systemLength + ", user=" + userLength + ", total=" + total
                + ", estTokens≈" + (int) Math.round(total * 1.3));
    }

    public static String requestReply(ReplyRequest request) {
        // Delegates with timeout 0 and, through the next overload, a 256 token limit.
        return requestReply(request, 0L);
    }

    public static String requestReply(ReplyRequest request, long timeoutMillis) {
        return requestReply(request, timeoutMillis, 256);
    }

    /**
     * Returns null after reporting to Diagnostics when the request is null or its user text is
     * empty, so callers have to handle a null reply.
     */
    public static String requestReply(ReplyRequest request, long timeoutMillis, int maxTokens) {
        try {
            if (request == null) {
                Diagnostics.report("Request is null");
                return null;
            }
            if (isNullOrEmpty(request.userContent)) {
                Diagnostics.report("Prompt is empty");
                return null;
            }
            if (FeatureSwitches.isGeminiEnabled()) {
                logPromptSize(request);
                // This route passes the negation of cacheable as its last argument and skips
                // translateError; its exceptions reach the outer catch unchanged.
                return GeminiClient.generateText(request.systemPrompt, request.userContent, maxTokens, timeoutMillis,
                        !request.cacheable);
            }
            logPromptSize(request);
            try {
                return BackendLlmProxyClient.requestCompletion(request.systemPrompt, request.userContent, maxTokens, timeoutMillis);
            } catch (IOException e) {
                throw translateError(e);
            } catch (Throwable e) {
                // Wraps non-IOException failures so backend callers see an IOException; a null
                // message becomes "unknown error".
                throw new IOException(e.getMessage() == null ? "unknown error" : e.getMessage(), e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Maps known service error codes to user-facing messages. */
    public static IOException translateError(IOException e) {
        String message = e.getMessage();
        if (isNullOrEmpty(message)) {
            return e;
        }
        // Substrings are checked in order and the first match wins, so a message holding both a
        // model error and a billing error gets the model text. A null or empty message returns e
        // without logging, only unmatched messages are logged, and each mapped exception keeps e
        // as its cause.
        if (message.contains("ModelNotOpen")) {
            return new IOException("模型未开通，请到方舟控制台开通当前接入点对应模型后重试", e);
        }
        if (message.contains("InvalidEndpointOrModel.NotFound")) {
            return new IOException("ARK_ENDPOINT_ID 无效，请确认方舟在线推理接入点配置正确", e);
        }
        if (message.contains("AccountOverdueError") || message.contains("overdue balance")
                || message.contains("InsufficientBalance")) {
            return new IOException("火山方舟账号欠费或余额不足，请处理账单或充值后重试", e);
        }
        AppLogger.error("CloudRtcReplyClient", "Cloud LLM request failed: ".concat(message));
        return e;
    }

    /**
     * Invalid input is reported and the method returns without touching the listener, so neither
     * onChunk nor onComplete fires. Both routes use a 256 token limit and ignore cacheable; only
     * the GeminiClient route takes a timeout, fixed at 0.
     */
    public static void streamReply(ReplyRequest request, ReplyListener listener) throws IOException {
        try {
            if (listener == null) {
                Diagnostics.report("Stream listener is null");
                return;
            }
            if (request == null) {
                Diagnostics.report("Request is null");
                return;
            }
            if (isNullOrEmpty(request.userContent)) {
                Diagnostics.report("Prompt is empty");
                return;
            }
            if (FeatureSwitches.isGeminiEnabled()) {
                logPromptSize(request);
                GeminiClient.streamGenerateContent(request.systemPrompt, request.userContent, 256, 0L,
                        new GeminiClient.StreamListener() {
                            @Override
                            public void onComplete() {
                                listener.onComplete();
                            }

                            @Override
                            public void onText(String delta) {
                                listener.onChunk(delta);
                            }
                        });
                return;
            }
            logPromptSize(request);
            try {
                BackendLlmProxyClient.streamCompletion(request.systemPrompt, request.userContent, 256, new BackendLlmProxyClient.StreamListener() {
                    @Override
                    public void onComplete() {
                        listener.onComplete();
                    }

                    @Override
                    public void onChunk(String delta) {
                        listener.onChunk(delta);
                    }
                });
            } catch (IOException e) {
                throw translateError(e);
            } catch (Throwable e) {
                throw new IOException(e.getMessage() == null ? "unknown error" : e.getMessage(), e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class ReplyRequest {
        public final boolean cacheable;
        public final String systemPrompt;
        public final String userContent;

        public ReplyRequest(String systemPrompt, String userContent) {
            this(systemPrompt, userContent, false);
        }

        public ReplyRequest(String systemPrompt, String userContent, boolean cacheable) {
            // Both strings are trimmed and nulls become empty, so neither field is ever null; the
            // two-argument constructor sets cacheable to false.
            this.systemPrompt = systemPrompt == null ? "" : systemPrompt.trim();
            this.userContent = userContent == null ? "" : userContent.trim();
            this.cacheable = cacheable;
        }

        public String getSystemPrompt() {
            return systemPrompt;
        }

        public String getUserContent() {
            return userContent;
        }
    }

    public interface ReplyListener {
        void onChunk(String delta);
        void onComplete();
    }
}
