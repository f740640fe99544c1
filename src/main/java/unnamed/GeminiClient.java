/*
 * Sends one prompt to the Gemini streamGenerateContent endpoint and delivers the reply as
 * server-sent events arrive. streamGenerateContent checks its inputs and the API key, builds the
 * JSON body with buildRequestBody and withWebPolicy, and posts it through the shared HTTP_CLIENT.
 * Each data line then goes to hasGrounding and extractSseText, and every non-empty text delta is
 * passed to a StreamListener. generateText wraps this with a listener that gathers the deltas into
 * one string. Timing marks taken along the way are logged once, on success or on failure, and
 * elapsedMs leaves blank any mark that was never reached.
 */
package unnamed;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class GeminiClient {

    public static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/json; charset=utf-8");
    /**
     * One client instance is reused for every call; readTimeout 0 turns off the per-read limit, so
     * the per-call deadline set in streamGenerateContent is what bounds a long stream.
     */
    public static final OkHttpClient HTTP_CLIENT =
            new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .addInterceptor(new BackendHost())
                    .build();

    /**
     * Blocks until the stream ends and returns the trimmed reply. It returns null when no text was
     * produced, which includes an early return from streamGenerateContent on an empty prompt or
     * missing API key; HTTP and read failures propagate as IOException.
     */
    public static String generateText(
            String systemInstruction,
            String userPrompt,
            int maxOutputTokens,
            long timeoutMs,
            boolean googleSearchEnabled
    ) throws IOException {
        StringBuilder reply = new StringBuilder();
        streamGenerateContent(
                systemInstruction,
                userPrompt,
                maxOutputTokens,
                timeoutMs,
                googleSearchEnabled,
                new StreamListener() {
                    @Override
                    public void onText(String delta) {
                        reply.append(delta);
                    }

                    @Override
                    public void onComplete() {
                    }
                }
        );

        String text = reply.toString().trim();
        if (TextUtils.isEmpty(text)) {
            AppLog.report("Gemini returned empty reply");
            return null;
        }
        return text;
    }

    /**
     * Overload that always enables Google Search.
     */
    public static void streamGenerateContent(
            String systemInstruction,
            String userPrompt,
            int maxOutputTokens,
            long timeoutMs,
            StreamListener listener
    ) throws IOException {
        streamGenerateContent(systemInstruction, userPrompt, maxOutputTokens, timeoutMs, true, listener);
    }

    /**
     * Runs on the calling thread and blocks until the stream is fully read. Early returns for a
     * null listener, an empty prompt or an empty key only log, and onComplete is not called in
     * those cases.
     */
    public static void streamGenerateContent(
            String systemInstruction,
            String userPrompt,
            int maxOutputTokens,
            long timeoutMs,
            boolean googleSearchEnabled,
            StreamListener listener
    ) throws IOException {
        if (listener == null) {
            AppLog.report("Stream listener is null");
            return;
        }
        if (TextUtils.isEmpty(userPrompt)) {
            AppLog.report("Prompt is empty");
            return;
        }

        String apiKey = ApiKeyProvider.getGeminiApiKey();
        if (TextUtils.isEmpty(apiKey)) {
            AppLog.report("GEMINI_API_KEY is empty");
            return;
        }

        // The model name comes from ApiKeyProvider with both arguments null and goes into the URL
        // path; alt=sse requests a server-sent event stream.
        ApiKeyProvider.ModelSelection modelSelection = ApiKeyProvider.resolveSelection(null, null);
        String url = "https://generativelanguage.googleapis.com/v1beta/models/"
                + modelSelection.modelName + ":streamGenerateContent?alt=sse";
        String requestBody = buildRequestBody(
                systemInstruction,
                userPrompt,
                maxOutputTokens,
                googleSearchEnabled
        );
        // Non-positive timeouts fall back to 45 s; e.g. timeoutMs 0 gives 45000, so the call
        // deadline below becomes 50000 ms.
        long safeTimeoutMs = timeoutMs > 0L ? timeoutMs : 45_000L;

        Request request =
                new Request.Builder()
                        .url(url)
                        .header("x-goog-api-key", apiKey)
                        .header("Accept", "text/event-stream")
                        .post(RequestBody.create(requestBody, JSON_MEDIA_TYPE))
                        .build();

        AppLogger.info(
                "GeminiLlm",
                "request: model=" + modelSelection.modelName
                        + ", systemChars=" + (systemInstruction == null ? 0 : systemInstruction.length())
                        + ", userChars=" + userPrompt.length()
                        + ", maxTokens=" + maxOutputTokens
                        + ", googleSearchEnabled=" + googleSearchEnabled
        );
        // A mark of zero means not reached yet, and elapsedMs prints such marks as empty.
        long requestStartedAt = SystemClock.elapsedRealtime();
        long responseHeadersAt = 0L;
        long firstTextAt = 0L;
        int chunkCount = 0;
        int outputChars = 0;
        boolean groundingDetected = false;
        Call call = HTTP_CLIENT.newCall(request);
        // Whole-call deadline: the request timeout plus a 5 s margin.
        call.timeout().timeout(safeTimeoutMs + 5_000L, TimeUnit.MILLISECONDS);
        try {
            // try-with-resources closes the response before onComplete runs, and also when the
            // read loop throws.
            try (Response response = call.execute()) {
                responseHeadersAt = SystemClock.elapsedRealtime();
                if (!response.isSuccessful()) {
                    // readErrorBody cuts the error text to 500 characters; the catch block below
                    // logs this message and then rethrows it.
                    throw new IOException("Gemini http " + response.code() + ": " + readErrorBody(response));
                }

                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("Gemini empty response body");
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8)
                );
                String line;
                // Server-sent events: only "data:" lines carry a JSON payload.
                while ((line = reader.readLine()) != null) {
                    if (!line.startsWith("data:")) {
                        continue;
                    }
                    // E.g. "data: {...}" yields the JSON text; blank payloads and the [DONE]
                    // marker are skipped.
                    String event = line.substring("data:".length()).trim();
                    if (event.isEmpty() || "[DONE]".equals(event)) {
                        continue;
                    }
                    // Checked on every event and ORed in, so a single grounded event marks the
                    // whole reply as grounded.
                    groundingDetected |= hasGrounding(event);
                    String delta = extractSseText(event);
                    if (!TextUtils.isEmpty(delta)) {
                        // Only the first non-empty delta sets firstTextAt; events without text do
                        // not add to chunkCount.
                        if (firstTextAt == 0L) {
                            firstTextAt = SystemClock.elapsedRealtime();
                        }
                        chunkCount++;
                        outputChars += delta.length();
                        listener.onText(delta);
                    }
                }
            }

            // Reached only when the read loop ended normally; an IOException skips it and goes to
            // the failure log.
            listener.onComplete();
            long streamCompletedAt = SystemClock.elapsedRealtime();
            // If no text arrived, firstTextAt is still 0, so firstTextMs and
            // streamAfterFirstTextMs are logged empty.
            AppLogger.info(
                    "GeminiLlm",
                    "[RTC_PERF] provider=Gemini, status=success"
                            + ", responseHeadersMs=" + elapsedMs(requestStartedAt, responseHeadersAt)
                            + ", firstTextMs=" + elapsedMs(requestStartedAt, firstTextAt)
                            + ", streamAfterFirstTextMs=" + elapsedMs(firstTextAt, streamCompletedAt)
                            + ", totalMs=" + Math.max(0L, streamCompletedAt - requestStartedAt)
                            + ", deltas=" + chunkCount
                            + ", outputChars=" + outputChars
                            + ", groundingUsed=" + groundingDetected
            );
        } catch (IOException ex) {
            AppLogger.error(
                    "GeminiLlm",
                    "[RTC_PERF] provider=Gemini, status=failed"
                            + ", responseHeadersMs=" + elapsedMs(requestStartedAt, responseHeadersAt)
                            + ", firstTextMs=" + elapsedMs(requestStartedAt, firstTextAt)
                            + ", totalMs=" + Math.max(0L, SystemClock.elapsedRealtime() - requestStartedAt)
                            + ", error=" + messageOf(ex)
            );
            throw ex;
        }
    }

    /**
     * Assembles an optional systemInstruction, one user turn, the generation settings and, when
     * search is on, the google_search tool. Any failure while building is wrapped in IOException,
     * so callers deal with a single exception type.
     */
    public static String buildRequestBody(
            String systemInstruction,
            String userPrompt,
            int maxOutputTokens,
            boolean googleSearchEnabled
    ) throws IOException {
        try {
            JSONObject body = new JSONObject();
            String effectiveSystem = withWebPolicy(systemInstruction, googleSearchEnabled);
            if (!TextUtils.isEmpty(effectiveSystem)) {
                body.put(
                        "systemInstruction",
                        new JSONObject().put(
                                "parts",
                                new JSONArray().put(new JSONObject().put("text", effectiveSystem))
                        )
                );
            }
            body.put(
                    "contents",
                    new JSONArray().put(
                            new JSONObject()
                                    .put("role", "user")
                                    .put("parts", new JSONArray().put(new JSONObject().put("text", userPrompt)))
                    )
            );
            body.put(
                    "generationConfig",
                    new JSONObject()
                            .put("temperature", 0.7)
                            .put("maxOutputTokens", maxOutputTokens > 0 ? maxOutputTokens : 256)
                            .put("thinkingConfig", new JSONObject().put("thinkingBudget", 0))
            );
            if (googleSearchEnabled) {
                body.put(
                        "tools",
                        new JSONArray().put(new JSONObject().put("google_search", new JSONObject()))
                );
            }
            return body.toString();
        } catch (Throwable ex) {
            throw new IOException("build gemini request failed: " + messageOf(ex), ex);
        }
    }

    /**
     * With search off, returns the trimmed instruction. With search on, appends the fixed policy
     * after a blank line, or returns the policy alone when the instruction is null or blank. E.g.
     * "  Be brief " with search on gives "Be brief", two newlines, then the policy.
     */
    public static String withWebPolicy(String systemInstruction, boolean googleSearchEnabled) {
        String base = systemInstruction == null ? "" : systemInstruction.trim();
        if (!googleSearchEnabled) {
            return base;
        }
        String policy =
                "NON-NEGOTIABLE RTC WEB POLICY: Google Search is enabled and available for every Gemini RTC request. "
                        + "A GameSkill game plugin is only required to read the user's private live game screen or game state; "
                        + "it is never required for public web facts. For weather, news, prices, events, schedules, current "
                        + "game information, product facts, or any explicit web lookup, you MUST call Google Search before "
                        + "answering. Never tell the user to start a plugin for a public information question and never claim "
                        + "you cannot look it up when Google Search is available. If search yields no reliable result, say only "
                        + "that the information cannot currently be confirmed. Keep private on-device context and user memory "
                        + "separate from web facts.";
        return TextUtils.isEmpty(base) ? policy : base + "\n\n" + policy;
    }

    /**
     * Reads only the first candidate and joins the text of all its parts in order. A missing level
     * or a parse error gives "", so a malformed event is logged and skipped rather than ending the
     * stream.
     */
    public static String extractSseText(String event) {
        try {
            JSONArray candidates = new JSONObject(event).optJSONArray("candidates");
            if (candidates == null || candidates.length() == 0) {
                return "";
            }
            JSONObject content = candidates.optJSONObject(0) == null
                    ? null
                    : candidates.optJSONObject(0).optJSONObject("content");
            if (content == null) {
                return "";
            }
            JSONArray parts = content.optJSONArray("parts");
            if (parts == null) {
                return "";
            }

            StringBuilder text = new StringBuilder();
            for (int index = 0; index < parts.length(); index++) {
                JSONObject part = parts.optJSONObject(index);
                if (part != null) {
                    text.append(part.optString("text", ""));
                }
            }
            return text.toString();
        } catch (Throwable ex) {
            AppLogger.error("GeminiLlm", "parse sse payload failed: " + messageOf(ex));
            return "";
        }
    }

    /**
     * The first candidate counts as grounded when its groundingMetadata has at least one search
     * query or one grounding chunk, and only then are they logged. Parse errors are logged and
     * count as not grounded.
     */
    public static boolean hasGrounding(String event) {
        try {
            JSONArray candidates = new JSONObject(event).optJSONArray("candidates");
            JSONObject candidate = candidates == null || candidates.length() == 0
                    ? null
                    : candidates.optJSONObject(0);
            JSONObject grounding = candidate == null
                    ? null
                    : candidate.optJSONObject("groundingMetadata");
            if (grounding == null) {
                return false;
            }
            JSONArray queries = grounding.optJSONArray("webSearchQueries");
            JSONArray chunks = grounding.optJSONArray("groundingChunks");
            boolean active =
                    (queries != null && queries.length() > 0)
                            || (chunks != null && chunks.length() > 0);
            if (active) {
                AppLogger.info(
                        "GeminiLlm",
                        "grounding: queries=" + joinStrings(queries, "")
                                + ", sources=" + formatWebSources(chunks)
                );
            }
            return active;
        } catch (Throwable ex) {
            AppLogger.error("GeminiLlm", "parse grounding metadata failed: " + messageOf(ex));
            return false;
        }
    }

    /**
     * Lists each chunk's web title, falling back to its uri and then to ""; chunks without a web
     * object are skipped. E.g. [{web:{title:A}}, {}, {web:{uri:u}}] gives "[A, u]".
     */
    public static String formatWebSources(JSONArray chunks) {
        if (chunks == null || chunks.length() == 0) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder("[");
        for (int index = 0; index < chunks.length(); index++) {
            JSONObject chunk = chunks.optJSONObject(index);
            JSONObject web = chunk == null ? null : chunk.optJSONObject("web");
            if (web == null) {
                continue;
            }
            // A length above 1 means an entry already follows the bracket, so the separator
            // depends on entries written rather than on the index.
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(web.optString("title", web.optString("uri", "")));
        }
        return builder.append(']').toString();
    }

    /**
     * Null or empty input gives "[]" whatever fallback is; otherwise each element is written via
     * optString(index, fallback), e.g. ["weather today"] gives "[weather today]".
     */
    public static String joinStrings(JSONArray values, String fallback) {
        if (values == null || values.length() == 0) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder("[");
        for (int index = 0; index < values.length(); index++) {
            if (index > 0) {
                builder.append(", ");
            }
            builder.append(values.optString(index, fallback));
        }
        return builder.append(']').toString();
    }

    /**
     * Keeps at most the first 500 characters for the exception message; a missing body or any read
     * failure gives "", so building the error text never throws.
     */
    public static String readErrorBody(Response response) {
        try {
            ResponseBody body = response.body();
            if (body == null) {
                return "";
            }
            String text = body.string();
            return text.length() <= 500 ? text : text.substring(0, 500);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns "" when either mark is 0, otherwise the non-negative difference; e.g. start 1000 and
     * end 1250 give "250".
     */
    public static String elapsedMs(long startMs, long endMs) {
        if (startMs <= 0L || endMs <= 0L) {
            return "";
        }
        return String.valueOf(Math.max(0L, endMs - startMs));
    }

    /**
     * Falls back to String.valueOf, so a null throwable gives "null" and one without a message
     * gives its toString.
     */
    public static String messageOf(Throwable throwable) {
        return throwable != null && throwable.getMessage() != null
                ? throwable.getMessage()
                : String.valueOf(throwable);
    }

    /**
     * onText gets each non-empty delta in arrival order on the calling thread; onComplete follows
     * once, only after the stream was read without an IOException.
     */
    public interface StreamListener {
        void onText(String delta);

        void onComplete();
    }
}
