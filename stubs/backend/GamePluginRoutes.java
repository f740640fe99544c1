/*
 * Part of the backend stand-in (see BackendServer): the game plugin list the home screen shows
 * (GamePluginApi), for a signed-in user. The catalogue holds the four games the app registers panels for, each with
 * the welcome line a session greets with when it starts.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import backend.BackendServer.Call;
import backend.BackendServer.Reply;

public class GamePluginRoutes implements BackendServer.Handler {

    private final Accounts accounts;
    public final JsonArray games = new JsonArray();

    public GamePluginRoutes(Accounts accounts) {
        this.accounts = accounts;
        add(1, "com.tencent.jkchess", "金铲铲之战", "Golden Spatula", "云顶之弈", "Auto battler");
        add(2, "com.riotgames.league.teamfighttactics", "云顶之弈手游", "Teamfight Tactics", "云顶之弈", "Auto battler");
        add(3, "com.tencent.tmgp.dfm", "三角洲之战", "Delta Force (CN)", "射击", "Shooter");
        add(4, "com.proxima.dfm", "三角洲之战国际版", "Delta Force", "射击", "Shooter");
    }

    private void add(int id, String packageName, String name, String nameEn, String tags, String tagsEn) {
        JsonObject game = new JsonObject();
        game.addProperty("id", id);
        game.addProperty("packageName", packageName);
        game.addProperty("gameName", name);
        game.addProperty("gameNameEn", nameEn);
        game.addProperty("gameTags", tags);
        game.addProperty("gameTagsEn", tagsEn);
        game.addProperty("supportStatus", 1);
        game.addProperty("supportPanel", 1);
        game.addProperty("badgeVisible", false);
        game.addProperty("welcomeMessage", name + "助手已就位，有问题随时问我。");
        game.addProperty("welcomeMessageEn", nameEn + " assistant is ready. Ask me anything.");
        games.add(game);
    }

    @Override
    public Reply handle(Call call) {
        if (!call.is("GET", "/app-api/system/app-game-plugin/list")) {
            return null;
        }
        if (call.user() == null) {
            return Reply.unauthorized();
        }
        return Reply.ok(games);
    }
}
