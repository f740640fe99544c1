/*
 * Part of the backend stand-in (see BackendServer): file upload (multipart, part "file") for a signed-in
 * user, answered with the file's URL on this server, and the download of that URL.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import backend.BackendServer.Call;
import backend.BackendServer.Reply;

public class FileRoutes implements BackendServer.Handler {

    public static final int FILE_INVALID = 1001003000;
    public static final int MAX_BYTES = 5 * 1024 * 1024;

    private final Accounts accounts;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> types = new HashMap<>();

    public FileRoutes(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public Reply handle(Call call) {
        if (call.method.equals("GET") && call.path.startsWith("/app-api/infra/file/get/")) {
            String name = call.path.substring("/app-api/infra/file/get/".length());
            synchronized (files) {
                byte[] bytes = files.get(name);
                return bytes == null ? Reply.fail(404, "文件不存在").status(404) : Reply.raw(types.get(name), bytes);
            }
        }
        if (!call.is("POST", "/app-api/infra/file/upload")) {
            return null;
        }
        if (call.user() == null) {
            return Reply.unauthorized();
        }
        String contentType = call.headers.getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return Reply.fail(FILE_INVALID, "需要 multipart/form-data");
        }
        Part part = findPart(call.body, contentType.substring(at + "boundary=".length()).replace("\"", ""), "file");
        if (part == null || part.bytes.length == 0) {
            return Reply.fail(FILE_INVALID, "文件为空");
        }
        if (part.bytes.length > MAX_BYTES) {
            return Reply.fail(FILE_INVALID, "文件过大");
        }
        String extension = part.filename != null && part.filename.contains(".")
                ? part.filename.substring(part.filename.lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
        String name = UUID.randomUUID().toString().replace("-", "") + extension;
        synchronized (files) {
            files.put(name, part.bytes);
            types.put(name, part.type != null ? part.type : "application/octet-stream");
        }
        return Reply.ok(call.baseUrl + "/app-api/infra/file/get/" + name);
    }

    static final class Part {
        String filename;
        String type;
        byte[] bytes;
    }

    /** The named part of a multipart/form-data body. */
    static Part findPart(byte[] body, String boundary, String wanted) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + wanted + "\"")) {
                Part part = new Part();
                part.filename = value(headers, "filename=\"", "\"");
                part.type = value(headers, "Content-Type: ", "\r\n");
                part.bytes = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
                return part;
            }
            start = next + 2;
        }
        return null;
    }

    private static String value(String headers, String prefix, String end) {
        int i = headers.indexOf(prefix);
        if (i < 0) {
            return null;
        }
        int j = headers.indexOf(end, i + prefix.length());
        return headers.substring(i + prefix.length(), j < 0 ? headers.length() : j).trim();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
