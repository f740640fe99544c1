/*
 * Sends chat prompts to a backend chat-completions proxy and returns the model's text, either as
 * one reply or as a stream of pieces. buildChatPayload builds the JSON body, and buildRequest adds
 * the stored user's bearer token and tenant id and targets getEndpointUrl. Both return null on bad
 * input, and both callers turn that null into an IOException. requestCompletion parses one JSON
 * body with parseReply, while streamCompletion reads server-sent event lines through
 * parseStreamLine and pushes each text piece to a StreamListener, all over the shared CLIENT.
 */
package unnamed;

import com.cyrato.gameskill.data.model.vo.LoginData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class BackendLlmProxyClient
{
    public static final MediaType MEDIA_TYPE_JSON;
    /**
     * Shared by every call: it allows 15 s to connect, 60 s between reads and 30 s for writes, and
     * runs a BackendHost interceptor on each request. requestCompletion derives a copy from it
     * only to add an overall call timeout.
     */
    public static final OkHttpClient CLIENT;
    
    static {
        MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");
        CLIENT = new OkHttpClient.Builder().connectTimeout(15L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).addInterceptor(new BackendHost()).build();
    }
    
    /**
     * Returns null for a null or empty user prompt, so no request is built without one, while the
     * system prompt is optional. A non-positive maxTokens falls back to 256, so 0 or -5 give 256
     * while 1024 stays 1024.
     */
    public static JsonObject buildChatPayload(final String systemPrompt, final String userPrompt, final int maxTokens, final boolean stream) {
        if (isNullOrEmpty(userPrompt)) {
            AppLog.log("Prompt is empty");
            return null;
        }
        final JsonObject payload = new JsonObject();
        payload.addProperty("temperature", 0.3);
        if (maxTokens <= 0) {
            payload.addProperty("max_tokens", 256);
        }
        else {
            payload.addProperty("max_tokens", maxTokens);
        }
        payload.addProperty("stream", stream);
        payload.addProperty("plugin_id", 0);
        // stream_options is sent only with streaming requests, asking the server to include usage
        // data in the stream.
        if (stream) {
            final JsonObject streamOptions = new JsonObject();
            streamOptions.addProperty("include_usage", true);
            payload.add("stream_options", streamOptions);
        }
        // The array keeps insertion order, so the system message goes first. For example, ("Be
        // brief", "Hi") gives [system "Be brief", user "Hi"].
        final JsonArray messages = new JsonArray();
        if (!isNullOrEmpty(systemPrompt)) {
            final JsonObject systemMessage = new JsonObject();
            systemMessage.addProperty("role", "system");
            systemMessage.addProperty("content", systemPrompt);
            messages.add(systemMessage);
        }
        final JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", userPrompt);
        messages.add(userMessage);
        payload.add("messages", messages);
        return payload;
    }
    
    /**
     * Returns null rather than throwing when the payload is null or no access token is stored, so
     * a failed buildChatPayload passes straight through. The Accept header follows stream:
     * text/event-stream for streamed replies, application/json otherwise.
     */
    public static Request buildRequest(final JsonObject payload, final boolean stream) {
        if (payload == null) {
            return null;
        }
        // The token is read from UserStore on every call, so a login or logout between calls
        // affects the next request.
        final LoginData loginData = UserStore.getInstance().getLoginData();
        String accessToken;
        if (loginData == null) {
            accessToken = null;
        }
        else {
            accessToken = loginData.getAccessToken();
        }
        if (isNullOrEmpty(accessToken)) {
            AppLog.log("Backend LLM proxy requires login");
            return null;
        }
        final Request.Builder requestBuilder = new Request.Builder().url(getEndpointUrl()).header("Authorization", "Bearer " + accessToken).header("tenant-id", UserStore.getInstance().getTenantId()).header("Content-Type", "application/json").post(RequestBody.create(payload.toString(), BackendLlmProxyClient.MEDIA_TYPE_JSON));
        if (stream) {
            requestBuilder.header("Accept", "text/event-stream");
        }
        else {
            requestBuilder.header("Accept", "application/json");
        }
        return requestBuilder.build();
    }
    
    /**
     * Trims every trailing slash from the base before appending the path, so a base ending in "/"
     * or "//" still gives a single slash at the join. Each loop pass drops the last character
     * while it is '/'.
     */
    public static String getEndpointUrl() {
        String value;
        if ((value = "https://api.example").endsWith("/")) {
            for (int length = value.length(); length > 0 && value.charAt(length - 1) == '/'; --length) {
                value = value.substring(0, length - 1);
            }
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(value);
        sb.append("/app-api/system/llm/openai/LLM2/chat/completions");
        return sb.toString();
    }
    
    public static boolean isNullOrEmpty(final String value) {
        return value == null || value.isEmpty();
    }
    
    /**
     * Expects a top-level object whose choices[0].message.content holds the text. A missing or
     * empty choices array, a non-object first choice, a missing message or a null content all give
     * "". Malformed JSON throws JsonParseException to the caller.
     */
    public static String parseReply(final String body) {
        final JsonArray choices = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("choices");
        if (choices != null && choices.size() != 0 && choices.get(0).isJsonObject()) {
            final JsonObject message = choices.get(0).getAsJsonObject().getAsJsonObject("message");
            if (message != null && message.has("content") && !message.get("content").isJsonNull()) {
                return message.get("content").getAsString();
            }
        }
        return "";
    }
    
    /**
     * Handles one server-sent event line. Only lines that start with "data:" after trimming carry
     * data, and the text after those five characters is trimmed again. An empty payload, the
     * "[DONE]" marker, or a chunk without choices[0].delta.content (such as a usage-only chunk)
     * gives "". For example, data: {"choices":[{"delta":{"content":"Hi"}}]} gives "Hi".
     */
    public static String parseStreamLine(final String line) {
        if (isNullOrEmpty(line)) {
            return "";
        }
        final String trimmed = line.trim();
        if (!trimmed.startsWith("data:")) {
            return "";
        }
        final String data = trimmed.substring(5).trim();
        if (!data.isEmpty() && !"[DONE]".equals(data)) {
            final JsonElement parsed = JsonParser.parseString(data);
            if (!parsed.isJsonObject()) {
                return "";
            }
            final JsonArray choices = parsed.getAsJsonObject().getAsJsonArray("choices");
            if (choices != null && choices.size() != 0 && choices.get(0).isJsonObject()) {
                final JsonObject delta = choices.get(0).getAsJsonObject().getAsJsonObject("delta");
                if (delta != null && delta.has("content") && !delta.get("content").isJsonNull()) {
                    return delta.get("content").getAsString();
                }
            }
            return "";
        }
        return "";
    }
    
    /**
     * Blocks until the whole reply arrives. A positive timeoutMillis caps the full call on a
     * derived client, while 0 or less leaves only the shared client's per-phase timeouts. Non-2xx
     * responses and an empty reply become IOExceptions that carry the body text, while a JSON
     * parse failure is logged and returns null.
     */
    public static String requestCompletion(final String systemPrompt, final String userPrompt, final int maxTokens, final long timeoutMillis) throws IOException {
        final Request request = buildRequest(buildChatPayload(systemPrompt, userPrompt, maxTokens, false), false);
        if (request == null) {
            throw new IOException("Backend LLM proxy needs a login and a prompt");
        }
        OkHttpClient client = BackendLlmProxyClient.CLIENT;
        if (timeoutMillis > 0L) {
            client = BackendLlmProxyClient.CLIENT.newBuilder().callTimeout(timeoutMillis, TimeUnit.MILLISECONDS).build();
        }
        try (final Response response = client.newCall(request).execute()) {
            String body;
            // The body is read before the status check so an error message can include the
            // server's text. The try-with-resources block closes the response on every path.
            if (response.body() == null) {
                body = "";
            }
            else {
                body = response.body().string();
            }
            if (!response.isSuccessful()) {
                final StringBuilder sb = new StringBuilder();
                sb.append("HTTP ");
                sb.append(response.code());
                sb.append(" ");
                sb.append(response.message());
                sb.append(": ");
                sb.append(body);
                throw new IOException(sb.toString());
            }
            final String reply = parseReply(body);
            if (!isNullOrEmpty(reply)) {
                return reply;
            }
            final StringBuilder message = new StringBuilder();
            message.append("Empty backend LLM reply: ");
            message.append(body);
            throw new IOException(message.toString());
        }
        catch (JsonParseException ex) {
            AppLogger.error("BackendLlmProxyClient", "Parse backend LLM response failed", ex);
            ErrorLog.log("Parse backend LLM response failed", ex);
            return null;
        }
    }
    
    /**
     * Runs on the caller's thread, so listener callbacks arrive there in stream order. A null
     * listener means no request is sent. onComplete fires only after the body is read to its end.
     * A JSON parse failure is logged and swallowed without calling onComplete, while network
     * errors propagate as IOException.
     */
    public static void streamCompletion(final String systemPrompt, final String userPrompt, final int maxTokens, final StreamListener streamListener) throws IOException {
        if (streamListener == null) {
            AppLog.log("Stream listener is null");
            return;
        }
        final Request request = buildRequest(buildChatPayload(systemPrompt, userPrompt, maxTokens, true), true);
        if (request == null) {
            throw new IOException("Backend LLM proxy needs a login and a prompt");
        }
        try (final Response response = BackendLlmProxyClient.CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                String body;
                if (response.body() == null) {
                    body = "";
                }
                else {
                    body = response.body().string();
                }
                final StringBuilder sb = new StringBuilder();
                sb.append("HTTP ");
                sb.append(response.code());
                sb.append(" ");
                sb.append(response.message());
                sb.append(": ");
                sb.append(body);
                throw new IOException(sb.toString());
            }
            if (response.body() == null) {
                throw new IOException("Empty backend LLM stream body");
            }
            // Decoded as UTF-8 and read line by line. Lines that give no text, such as blank event
            // separators, never reach the listener.
            try (final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8))) {
                while (true) {
                    final String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    final String streamLine = parseStreamLine(line);
                    if (isNullOrEmpty(streamLine)) {
                        continue;
                    }
                    streamListener.onChunk(streamLine);
                }
            }
            streamListener.onComplete();
        }
        catch (JsonParseException ex) {
            AppLogger.error("BackendLlmProxyClient", "Parse backend LLM stream failed", ex);
            ErrorLog.log("Parse backend LLM stream failed", ex);
        }
    }
    
    /**
     * onChunk receives each non-empty text piece in arrival order, and onComplete is then called
     * at most once, after the last chunk.
     */
    public interface StreamListener
    {
        void onChunk(final String chunk);
        
        void onComplete();
    }
}
