/*
 * Downloads the catalog JSON with a blocking OkHttp call, parses it with Gson and checks every
 * entry before returning them in server order. The first invalid entry fails the whole fetch, so a
 * caller gets either a fully checked list or an IOException. The client carries BackendHost, so
 * the system property can send the catalog request to another host.
 */
package unnamed;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches the remote model catalog: a JSON array of {@link CatalogItem}. Any network, HTTP or
 * parse problem, and any malformed entry, is reported as an IOException so callers can fall back
 * to what is installed.
 */
public final class CatalogFetcher {

    /** Catalog location on the model server. */
    public static final String CATALOG_URL = "https://models.example/models/catalog.json";

    /**
     * A revision is exactly 36 characters drawn from hex digits and hyphens in any order; a digest
     * must be 64 lowercase hex digits, so an uppercase one is rejected.
     */
    private static final Pattern REVISION = Pattern.compile("[0-9a-fA-F-]{36}");
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .addInterceptor(new BackendHost())
            .build();

    /**
     * The call is synchronous, and Android throws NetworkOnMainThreadException on the main thread,
     * so this must run on a background thread.
     */
    public List<CatalogItem> fetch(Context context) throws IOException {
        Request request = new Request.Builder().url(CATALOG_URL).get().build();
        String json;
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("模型目录请求失败: HTTP " + response.code());
            }
            // Reading inside try-with-resources lets the Response close, and release its
            // connection, as soon as the body is read.
            json = body.string();
        }
        CatalogItem[] items;
        try {
            items = new Gson().fromJson(json, CatalogItem[].class);
        } catch (JsonParseException e) {
            throw new IOException("模型目录解析失败", e);
        }
        // Gson returns null for empty input, such as an empty body, and that case is reported as
        // an empty catalog.
        if (items == null) {
            throw new IOException("模型目录为空");
        }
        List<CatalogItem> list = new ArrayList<>();
        for (CatalogItem item : items) {
            validate(item);
            list.add(item);
        }
        return list;
    }

    private static void validate(CatalogItem item) throws IOException {
        if (item == null || item.name == null || item.name.isEmpty()
                || item.revision == null || !REVISION.matcher(item.revision).matches()
                || item.files == null || item.files.isEmpty()) {
            throw new IOException("模型目录条目无效");
        }
        // A file with a null sha256 passes without a digest check, and size zero is accepted.
        for (CatalogItem.CatalogFile file : item.files) {
            // Paths stay inside the model directory.
            if (file == null || file.path == null || file.path.isEmpty() || file.path.startsWith("/")
                    || file.path.contains("..") || file.url == null || file.url.isEmpty() || file.size < 0L
                    || (file.sha256 != null && !SHA256.matcher(file.sha256).matches())) {
                throw new IOException("模型目录文件条目无效: " + item.name);
            }
        }
    }
}
