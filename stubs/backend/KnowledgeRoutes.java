/*
 * Part of the backend stand-in (see BackendServer): the Delta Force knowledge API that KnowledgeBaseManager
 * reads (GET /items, /keys, /manufacture) and its "net info" LLM web-search call
 * (POST /app-api/system/llm/openai/LLM/chat/completions). It serves the item list, area-key rows, manufacture
 * products and event notes it holds; the net-info answer joins every held event note of the prompt's language
 * (English when the prompt asks to "Search online"). Tests add to the lists before the app asks.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer.Call;
import backend.BackendServer.Reply;

public class KnowledgeRoutes implements BackendServer.Handler {

    public static final String NET_INFO_PATH = "/app-api/system/llm/openai/LLM/chat/completions";

    public final JsonArray items = new JsonArray();
    public final JsonArray keys = new JsonArray();
    /** Manufacture products by facility type ("1".."4"). */
    public final Map<String, JsonArray> manufactures = new LinkedHashMap<>();
    /** Event notes by language: {"zh": [...], "en": [...]}. */
    public final Map<String, List<String>> events = new LinkedHashMap<>();
    public final List<String> requests = new ArrayList<>();

    /** Registers this handler's paths on the server. */
    public static KnowledgeRoutes register(BackendServer server) {
        KnowledgeRoutes routes = new KnowledgeRoutes();
        server.route("/items", routes);
        server.route("/keys", routes);
        server.route("/manufacture", routes);
        server.route(NET_INFO_PATH, routes);
        return routes;
    }

    public KnowledgeRoutes addItem(String name, String nameEn, long price, int quality, String category) {
        JsonObject item = new JsonObject();
        item.addProperty("name", name);
        item.addProperty("nameEn", nameEn);
        item.addProperty("price", price);
        item.addProperty("quality", quality);
        item.addProperty("category", category);
        items.add(item);
        return this;
    }

    public KnowledgeRoutes addKey(int hour, String keyword) {
        JsonObject row = new JsonObject();
        row.addProperty("hour", hour);
        row.addProperty("keyword", keyword);
        keys.add(row);
        return this;
    }

    public KnowledgeRoutes addManufacture(String type, String name, String purchase, String strategy) {
        JsonObject product = new JsonObject();
        product.addProperty("name", name);
        product.addProperty("purchase", purchase);
        product.addProperty("strategy", strategy);
        manufactures.computeIfAbsent(type, t -> new JsonArray()).add(product);
        return this;
    }

    public KnowledgeRoutes addEvent(boolean english, String note) {
        events.computeIfAbsent(english ? "en" : "zh", l -> new ArrayList<>()).add(note);
        return this;
    }

    @Override
    public Reply handle(Call call) {
        synchronized (requests) {
            requests.add(call.method + " " + call.path);
        }
        if (call.is("GET", "/items")) {
            return Reply.ok(page(items, call));
        }
        if (call.is("GET", "/keys")) {
            return Reply.ok(page(keys, call));
        }
        if (call.is("GET", "/manufacture")) {
            JsonArray products = manufactures.get(call.query.get("t"));
            return Reply.ok(page(products == null ? new JsonArray() : products, call));
        }
        if (call.is("POST", NET_INFO_PATH)) {
            String auth = call.headers.getFirst("Authorization");
            if (auth == null || auth.trim().equals("Bearer")) {
                return Reply.unauthorized().status(401);
            }
            String prompt = new String(call.body, StandardCharsets.UTF_8);
            boolean english = prompt.contains("Search online");
            JsonObject output = new JsonObject();
            output.addProperty("text", String.join(english ? " " : "；", events.getOrDefault(english ? "en" : "zh", new ArrayList<>())));
            JsonObject answer = new JsonObject();
            answer.add("output", output);
            return Reply.raw("application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    /** The rows from "offset", at most "limit" of them. */
    private static JsonArray page(JsonArray rows, Call call) {
        int offset = parse(call.query.get("offset"), 0);
        int limit = parse(call.query.get("limit"), rows.size());
        JsonArray out = new JsonArray();
        for (int i = offset; i < rows.size() && out.size() < limit; i++) {
            out.add(rows.get(i));
        }
        return out;
    }

    private static int parse(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
