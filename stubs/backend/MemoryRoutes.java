/*
 * Part of the backend stand-in (see BackendServer): the memory sync server MemorySyncWorker talks to
 * (/app-api/system/memory/v1/pull, /insert, /delete). It keeps every record a signed-in user sends,
 * one revision per change, and returns the changes by cursor: the cursor is the server's change
 * sequence, so a pull returns the records changed after it in the order they changed. A cursor it
 * never issued answers HTTP 410. A write whose expected_revision is not the record's current revision
 * answers code 40901; a client_request_id sent again with another body answers 40902, and sent again
 * with the same body gets the first answer.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer.Call;
import backend.BackendServer.Reply;

public class MemoryRoutes implements BackendServer.Handler {

    /** One record as the pull returns it. */
    public static final class Record {
        public String memoryType;
        public String scope;
        public String gameId;
        public String recordId;
        public String text;
        public JsonObject metadata;
        public long eventTime;
        public int revision;
        public boolean deleted;
        long seq;

        JsonObject toJson() {
            JsonObject item = new JsonObject();
            item.addProperty("memory_type", memoryType);
            item.addProperty("scope", scope);
            item.addProperty("game_id", gameId);
            item.addProperty("record_id", recordId);
            item.addProperty("text", text);
            item.add("metadata", metadata == null ? new JsonObject() : metadata.deepCopy());
            item.addProperty("event_time", eventTime);
            item.addProperty("revision", revision);
            item.addProperty("deleted", deleted);
            return item;
        }
    }

    /** Records by user id, then by record key. */
    private final Map<String, Map<String, Record>> records = new HashMap<>();
    /** Answers already given, by user id and client_request_id: the body sent and the answer. */
    private final Map<String, Object[]> answered = new HashMap<>();
    private long sequence;

    /** The records of a user, in the order they last changed. */
    public synchronized List<Record> records(String userId) {
        List<Record> list = new ArrayList<>(recordsOf(userId).values());
        list.sort((a, b) -> Long.compare(a.seq, b.seq));
        return list;
    }

    @Override
    public synchronized Reply handle(Call call) {
        Accounts.User user = call.user();
        if (user == null) {
            return Reply.unauthorized().status(401);
        }
        JsonObject body = call.json();
        String userId = call.string(body, "user_id");
        if (userId == null || !userId.equals(String.valueOf(user.id))) {
            return Reply.fail(403, "user_id does not match the token");
        }
        if (call.is("POST", "/app-api/system/memory/v1/pull")) {
            return pull(userId, body);
        }
        boolean insert = call.is("POST", "/app-api/system/memory/v1/insert");
        if (!insert && !call.is("POST", "/app-api/system/memory/v1/delete")) {
            return null;
        }
        String requestId = call.string(body, "client_request_id");
        if (requestId == null || requestId.isEmpty()) {
            return Reply.fail(400, "client_request_id is required");
        }
        Object[] earlier = answered.get(userId + "\u0000" + requestId);
        if (earlier != null) {
            return earlier[0].equals(body) ? Reply.ok(earlier[1]) : Reply.fail(40902, "client_request_id reused");
        }
        Reply reply = write(userId, body, !insert);
        return reply;
    }

    private Reply pull(String userId, JsonObject body) {
        long since = 0;
        JsonElement cursor = body.get("since_cursor");
        if (cursor != null && !cursor.isJsonNull()) {
            try {
                since = Long.parseLong(cursor.getAsString());
            } catch (NumberFormatException e) {
                return Reply.fail(410, "cursor expired").status(410);
            }
            if (since < 0 || since > sequence) {
                return Reply.fail(410, "cursor expired").status(410);
            }
        }
        int limit = body.has("limit") ? Math.max(1, Math.min(200, body.get("limit").getAsInt())) : 200;
        JsonArray items = new JsonArray();
        long next = since;
        boolean more = false;
        for (Record record : records(userId)) {
            if (record.seq <= since) {
                continue;
            }
            if (items.size() == limit) {
                more = true;
                break;
            }
            items.add(record.toJson());
            next = record.seq;
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("next_cursor", String.valueOf(next));
        data.addProperty("has_more", more);
        return Reply.ok(data);
    }

    private Reply write(String userId, JsonObject body, boolean delete) {
        String memoryType = string(body, "memory_type");
        String recordId = string(body, "record_id");
        if (memoryType == null || recordId == null) {
            return Reply.fail(400, "memory_type and record_id are required");
        }
        String scope = string(body, "scope");
        String gameId = string(body, "game_id");
        String key = memoryType + "\u0000" + (scope == null ? "" : scope) + "\u0000"
                + (gameId == null ? "" : gameId) + "\u0000" + recordId;
        Record record = recordsOf(userId).get(key);
        int current = record == null ? 0 : record.revision;
        int expected = body.has("expected_revision") && !body.get("expected_revision").isJsonNull()
                ? body.get("expected_revision").getAsInt() : 0;
        if (expected != current || (delete && record == null)) {
            return Reply.fail(40901, "revision conflict: current=" + current);
        }
        if (record == null) {
            record = new Record();
            record.memoryType = memoryType;
            record.scope = scope;
            record.gameId = gameId;
            record.recordId = recordId;
            recordsOf(userId).put(key, record);
        }
        if (delete) {
            record.deleted = true;
        } else {
            JsonArray texts = body.has("items") && body.get("items").isJsonArray() ? body.getAsJsonArray("items") : null;
            record.text = texts == null || texts.size() == 0 ? "" : texts.get(0).getAsString();
            record.metadata = body.has("metadata") && body.get("metadata").isJsonObject()
                    ? body.getAsJsonObject("metadata").deepCopy() : new JsonObject();
            record.eventTime = body.has("event_time") ? body.get("event_time").getAsLong() : 0L;
            record.deleted = false;
        }
        record.revision = current + 1;
        record.seq = ++sequence;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("record_id", recordId);
        data.put("revision", record.revision);
        answered.put(userId + "\u0000" + string(body, "client_request_id"), new Object[]{body, data});
        return Reply.ok(data);
    }

    private Map<String, Record> recordsOf(String userId) {
        return records.computeIfAbsent(userId, id -> new HashMap<>());
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
