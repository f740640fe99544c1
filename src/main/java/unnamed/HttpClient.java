/*
 * Each call derives a client from the shared one with its own timeouts and copies the given
 * headers onto the request. It runs the request synchronously on the calling thread and reads the
 * whole body as a string before checking the status.
 */
package unnamed;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Blocking HTTP helper of the Delta knowledge base: returns the body of a successful reply and
 * throws IOException otherwise.
 */
public final class HttpClient {
    /**
     * Per-call clients come from newBuilder, which keeps this client's interceptor and, in OkHttp,
     * shares its connection pool.
     */
    public static final OkHttpClient CLIENT = new OkHttpClient.Builder().addInterceptor(new BackendHost()).build();
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private HttpClient() {
    }

    public static String get(String url, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        return execute(new Request.Builder().url(url).get(), headers, connectTimeoutMs, readTimeoutMs);
    }

    public static String post(String url, String body, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        return execute(new Request.Builder().url(url).post(RequestBody.create(body, JSON)), headers, connectTimeoutMs, readTimeoutMs);
    }

    public static String execute(Request.Builder builder, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header() replaces any earlier value for the same name; a null map adds nothing.
                builder.header(header.getKey(), header.getValue());
            }
        }
        OkHttpClient client = CLIENT.newBuilder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
        Request request = builder.build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // The body is read before the status check, and try-with-resources closes the response
            // on both paths; a missing body reads as empty.
            String text = body == null ? "" : body.string();
            if (!response.isSuccessful()) {
                // The error names only the status code and the request URL, as "HTTP 404 for "
                // followed by the URL, never the body.
                throw new IOException("HTTP " + response.code() + " for " + request.url());
            }
            return text;
        }
    }
}
