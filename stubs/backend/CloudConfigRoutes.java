/*
 * Part of the backend stand-in (see BackendServer): the cloud config, the per-user service keys the app
 * fetches after sign-in. The stand-in vends each user its own keys (random, kept for the server's life),
 * valid for an hour from each fetch.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import backend.BackendServer.Call;
import backend.BackendServer.Reply;

public class CloudConfigRoutes implements BackendServer.Handler {

    public static final String APP = "gameskill-android";
    public static final long VALIDITY_MS = 3600_000L;
    public static final int UNKNOWN_APP = 1001004000;

    private final Accounts accounts;
    private final Map<Long, JsonObject> keys = new HashMap<>();

    public CloudConfigRoutes(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public Reply handle(Call call) {
        if (!call.is("GET", "/app-api/system/cloud-config/get")) {
            return null;
        }
        Accounts.User user = call.user();
        if (user == null) {
            return Reply.unauthorized();
        }
        if (!APP.equals(call.query.get("app"))) {
            return Reply.fail(UNKNOWN_APP, "未知应用");
        }
        JsonObject config;
        synchronized (keys) {
            config = keys.computeIfAbsent(user.id, id -> {
                JsonObject vended = new JsonObject();
                for (String name : new String[]{"ark_api_key", "ark_endpoint_id", "gemini_api_key",
                        "deepgram_api_key", "cartesia_api_key", "volcano_app_id", "volcano_access_token"}) {
                    vended.addProperty(name, UUID.randomUUID().toString().replace("-", ""));
                }
                vended.addProperty("volcano_asr_resource_id", "volc.bigasr.sauc.duration");
                vended.addProperty("volcano_tts_voice_type", "zh_female_default");
                return vended;
            }).deepCopy();
        }
        config.addProperty("config_version", call.query.getOrDefault("version", "") + "-" + user.id);
        config.addProperty("expires_at", accounts.now() + VALIDITY_MS);
        return Reply.ok(config);
    }
}
