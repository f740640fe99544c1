package unnamed;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The one setting that points the backend hosts the code names at another server: the system property
 * {@code gameskill.backend}, e.g. {@code http://127.0.0.1:8080}. Unset, every URL keeps the host the code
 * names. Added to an OkHttp client it rewrites each request; {@link #resolve} does the same for a URL string.
 */
public class BackendHost implements Interceptor {

    public static final String PROPERTY = "gameskill.backend";

    /** The URL with its scheme, host and port taken from the setting; its path and query are kept. */
    public static String resolve(String url) {
        HttpUrl target = target();
        HttpUrl given = HttpUrl.parse(url);
        if (target == null || given == null) {
            return url;
        }
        String path = url.substring(url.indexOf("://") + 3);
        int slash = path.indexOf('/');
        return target.scheme() + "://" + target.host() + ":" + target.port() + (slash < 0 ? "" : path.substring(slash));
    }

    static HttpUrl target() {
        String value = System.getProperty(PROPERTY);
        return value == null || value.isEmpty() ? null : HttpUrl.parse(value);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl target = target();
        if (target == null) {
            return chain.proceed(request);
        }
        HttpUrl url = request.url().newBuilder()
                .scheme(target.scheme()).host(target.host()).port(target.port()).build();
        return chain.proceed(request.newBuilder().url(url).build());
    }
}
