/*
 * Part of the backend stand-in (see BackendServer): the game's official announcement service that OfficialNews
 * reads, GET /cmc/cross (the announcement list) and GET /cmc/complexDetail?id= (one announcement's body). It
 * answers from the announcements it holds, as {"status": "0", "data": {"items": [...]}} and
 * {"status": "0", "data": [one]}, the forms OfficialNews parses.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import backend.BackendServer.Call;
import backend.BackendServer.Reply;

public class NewsRoutes implements BackendServer.Handler {

    /** Each announcement: iDocID, sTitle, sIdxTime ("yyyy-MM-dd HH:mm:ss", Beijing time) and sContent (HTML). */
    public final JsonArray announcements = new JsonArray();

    public NewsRoutes() {
        add("1001", "1.2版本更新公告", "2025-01-08 10:00:00",
                "<p>1.2版本上线：新增三名棋子与一个新羁绊，商店刷新概率按等级重新调整，部分海克斯强化的出现轮次改为固定。</p>");
        add("1002", "1.2版本平衡调整公告", "2025-01-15 10:00:00",
                "<p>平衡调整：削弱两名热门主C的技能伤害，加强三名前排棋子的生命值与护甲，修复若干装备效果显示错误。</p>");
    }

    public void add(String id, String title, String time, String html) {
        JsonObject item = new JsonObject();
        item.addProperty("iDocID", id);
        item.addProperty("sTitle", title);
        item.addProperty("sIdxTime", time);
        item.addProperty("sContent", html);
        announcements.add(item);
    }

    @Override
    public Reply handle(Call call) {
        if (call.is("GET", "/cmc/cross")) {
            JsonObject data = new JsonObject();
            data.add("items", announcements);
            return answer(data);
        }
        if (!call.is("GET", "/cmc/complexDetail")) {
            return null;
        }
        JsonArray found = new JsonArray();
        for (JsonElement item : announcements) {
            if (item.getAsJsonObject().get("iDocID").getAsString().equals(call.query.get("id"))) {
                found.add(item);
            }
        }
        return answer(found);
    }

    private static Reply answer(JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("status", "0");
        json.add("data", data);
        return Reply.raw("application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
