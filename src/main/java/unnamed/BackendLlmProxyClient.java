package unnamed;

import com.cyrato.gameskill.data.model.vo.LoginData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public abstract class BackendLlmProxyClient
{
    public static final l51 MEDIA_TYPE_JSON;
    public static final be1 CLIENT;
    
    static {
        MEDIA_TYPE_JSON = l51.g("application/json; charset=utf-8");
        CLIENT = new be1.a().d(15L, TimeUnit.SECONDS).M(60L, TimeUnit.SECONDS).N(30L, TimeUnit.SECONDS).b();
    }
    
    public static zt0 buildChatPayload(final String systemPrompt, final String userPrompt, final int maxTokens, final boolean stream) {
        if (isNullOrEmpty(userPrompt)) {
            AppLog.log("Prompt is empty");
            return null;
        }
        final zt0 jsonObject = new zt0();
        jsonObject.z("temperature", 0.3);
        if (maxTokens <= 0) {
            jsonObject.z("max_tokens", 256);
        }
        else {
            jsonObject.z("max_tokens", maxTokens);
        }
        jsonObject.x("stream", stream);
        jsonObject.z("plugin_id", 0);
        if (stream) {
            final zt0 jsonObject2 = new zt0();
            jsonObject2.x("include_usage", true);
            jsonObject.v("stream_options", jsonObject2);
        }
        final rt0 messages = new rt0();
        if (!isNullOrEmpty(systemPrompt)) {
            final zt0 jsonObject3 = new zt0();
            jsonObject3.C("role", "system");
            jsonObject3.C("content", systemPrompt);
            messages.v(jsonObject3);
        }
        final zt0 jsonObject4 = new zt0();
        jsonObject4.C("role", "user");
        jsonObject4.C("content", userPrompt);
        messages.v(jsonObject4);
        jsonObject.v("messages", messages);
        return jsonObject;
    }
    
    public static hz1 buildRequest(final zt0 jsonObject, final boolean stream) {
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
        final hz1.a requestBuilder = new hz1.a().j(getEndpointUrl()).c("Authorization", "Bearer " + accessToken).c("tenant-id", UserStore.getInstance().getTenantId()).c("Content-Type", "application/json").f(jz1.f(jsonObject.toString(), BackendLlmProxyClient.MEDIA_TYPE_JSON));
        if (stream) {
            requestBuilder.c("Accept", "text/event-stream");
        }
        else {
            requestBuilder.c("Accept", "application/json");
        }
        return requestBuilder.a();
    }
    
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
    
    public static boolean isNullOrEmpty(final String s) {
        return s == null || s.isEmpty();
    }
    
    public static String parseReply(final String body) {
        final rt0 choices = bu0.c(body).n().I("choices");
        if (choices != null && choices.size() != 0 && choices.C(0).t()) {
            final zt0 message = choices.C(0).n().K("message");
            if (message != null && message.L("content") && !message.G("content").s()) {
                return message.G("content").q();
            }
        }
        return "";
    }
    
    public static String parseStreamLine(final String line) {
        if (isNullOrEmpty(line)) {
            return "";
        }
        final String trim = line.trim();
        if (!trim.startsWith("data:")) {
            return "";
        }
        final String data = trim.substring(5).trim();
        if (!data.isEmpty() && !"[DONE]".equals(data)) {
            final wt0 parsed = bu0.c(data);
            if (!parsed.t()) {
                return "";
            }
            final rt0 choices = parsed.n().I("choices");
            if (choices != null && choices.size() != 0 && choices.C(0).t()) {
                final zt0 delta = choices.C(0).n().K("delta");
                if (delta != null && delta.L("content") && !delta.G("content").s()) {
                    return delta.G("content").q();
                }
            }
            return "";
        }
        return "";
    }
    
    public static String requestCompletion(final String systemPrompt, final String userPrompt, final int maxTokens, final long timeoutMillis) throws IOException {
        final hz1 request = buildRequest(buildChatPayload(systemPrompt, userPrompt, maxTokens, false), false);
        be1 client = BackendLlmProxyClient.CLIENT;
        if (timeoutMillis > 0L) {
            client = BackendLlmProxyClient.CLIENT.J().c(timeoutMillis, TimeUnit.MILLISECONDS).b();
        }
        try (final a12 response = client.c(request).a()) {
            String body;
            if (response.a() == null) {
                body = "";
            }
            else {
                body = response.a().y();
            }
            if (!response.B()) {
                final StringBuilder sb = new StringBuilder();
                sb.append("HTTP ");
                sb.append(response.e());
                sb.append(" ");
                sb.append(response.D());
                sb.append(": ");
                sb.append(body);
                throw new IOException(sb.toString());
            }
            final String reply = parseReply(body);
            if (!isNullOrEmpty(reply)) {
                return reply;
            }
            final StringBuilder sb2 = new StringBuilder();
            sb2.append("Empty backend LLM reply: ");
            sb2.append(body);
            throw new IOException(sb2.toString());
        }
        catch (au0 ex) {
            AppLogger.error("BackendLlmProxyClient", "Parse backend LLM response failed", ex);
            ErrorLog.log("Parse backend LLM response failed", ex);
            return null;
        }
    }
    
    public static void streamCompletion(final String systemPrompt, final String userPrompt, final int maxTokens, final StreamListener streamListener) throws IOException {
        if (streamListener == null) {
            AppLog.log("Stream listener is null");
            return;
        }
        final hz1 request = buildRequest(buildChatPayload(systemPrompt, userPrompt, maxTokens, true), true);
        try (final a12 response = BackendLlmProxyClient.CLIENT.c(request).a()) {
            if (!response.B()) {
                String body;
                if (response.a() == null) {
                    body = "";
                }
                else {
                    body = response.a().y();
                }
                final StringBuilder sb = new StringBuilder();
                sb.append("HTTP ");
                sb.append(response.e());
                sb.append(" ");
                sb.append(response.D());
                sb.append(": ");
                sb.append(body);
                throw new IOException(sb.toString());
            }
            if (response.a() == null) {
                throw new IOException("Empty backend LLM stream body");
            }
            try (final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.a().a(), StandardCharsets.UTF_8))) {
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
        catch (au0 ex) {
            AppLogger.error("BackendLlmProxyClient", "Parse backend LLM stream failed", ex);
            ErrorLog.log("Parse backend LLM stream failed", ex);
        }
    }
    
    public interface StreamListener
    {
        void onChunk(final String p0);
        
        void onComplete();
    }
}
