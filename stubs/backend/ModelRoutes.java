/*
 * Stand-in for the model server (catalog and model files), part of BackendServer: serves the files of a
 * folder it holds (stubs/backend/models by default, one sub-folder per model id: zipformer, whisper,
 * melotts, qwen3). GET /models/catalog.json lists every model with a revision derived from its content and,
 * for each file, its path, download URL, size and SHA-256, all computed from the folder at request time;
 * GET /models/files/<model>/<path> serves the bytes. The public switches let tests make it fail.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class ModelRoutes implements BackendServer.Handler {

    public static final File DEFAULT_FOLDER = new File("stubs/backend/models");

    public final File folder;
    /** Number of catalog requests answered. */
    public final AtomicInteger catalogRequests = new AtomicInteger();
    /** Every file path requested, as "model/path", in order. */
    public final List<String> fileRequests = new CopyOnWriteArrayList<>();
    /** When set, each served file has its first byte changed, so its SHA-256 no longer matches. */
    public volatile boolean corruptFiles;
    /** When set, the catalog is cut short and is no longer valid JSON. */
    public volatile boolean truncateCatalog;
    /** When set, file requests wait for it before they are answered. */
    public volatile CountDownLatch holdFiles;

    public ModelRoutes(File folder) {
        this.folder = folder;
    }

    @Override
    public BackendServer.Reply handle(BackendServer.Call call) throws Exception {
        if (call.is("GET", "/models/catalog.json")) {
            catalogRequests.incrementAndGet();
            byte[] catalog = catalog(call.baseUrl).getBytes(StandardCharsets.UTF_8);
            if (truncateCatalog) {
                catalog = Arrays.copyOf(catalog, catalog.length / 2);
            }
            return BackendServer.Reply.raw("application/json; charset=utf-8", catalog);
        }
        String prefix = "/models/files/";
        if (!"GET".equalsIgnoreCase(call.method) || !call.path.startsWith(prefix) || call.path.contains("..")) {
            return null;
        }
        String relative = call.path.substring(prefix.length());
        File file = new File(folder, relative);
        if (!file.isFile()) {
            return null;
        }
        fileRequests.add(relative);
        CountDownLatch hold = holdFiles;
        if (hold != null) {
            hold.await();
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (corruptFiles && bytes.length > 0) {
            bytes[0] ^= 0x5a;
        }
        return BackendServer.Reply.raw("application/octet-stream", bytes);
    }

    /** The catalog JSON array: {name, revision, files: [{path, url, size, sha256}]} per model folder. */
    public String catalog(String baseUrl) throws IOException {
        JsonArray models = new JsonArray();
        File[] dirs = folder.listFiles(File::isDirectory);
        if (dirs == null) {
            throw new IOException("no model folder: " + folder);
        }
        Arrays.sort(dirs);
        for (File dir : dirs) {
            List<String> paths = new ArrayList<>();
            collect(dir, "", paths);
            Collections.sort(paths);
            JsonArray files = new JsonArray();
            StringBuilder content = new StringBuilder(dir.getName());
            for (String path : paths) {
                byte[] bytes = Files.readAllBytes(new File(dir, path).toPath());
                String sha256 = sha256(bytes);
                content.append('\n').append(path).append(' ').append(sha256);
                JsonObject file = new JsonObject();
                file.addProperty("path", path);
                file.addProperty("url", baseUrl + "/models/files/" + dir.getName() + "/" + path);
                file.addProperty("size", bytes.length);
                file.addProperty("sha256", sha256);
                files.add(file);
            }
            JsonObject model = new JsonObject();
            model.addProperty("name", dir.getName());
            // 36 characters of hex digits and dashes, changing whenever a file changes.
            model.addProperty("revision",
                    UUID.nameUUIDFromBytes(content.toString().getBytes(StandardCharsets.UTF_8)).toString());
            model.add("files", files);
            models.add(model);
        }
        return BackendServer.GSON.toJson(models);
    }

    private static void collect(File dir, String prefix, List<String> paths) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, prefix + child.getName() + "/", paths);
            } else {
                paths.add(prefix + child.getName());
            }
        }
    }

    public static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
