package unnamed;

import com.cyrato.gameskill.data.model.GameInfo;
import com.cyrato.gameskill.http.model.BaseResponse;

import java.util.List;

public interface GamePluginApi {
    /**
     * Fetches the game plugin list, wrapped in BaseResponse.
     */
    @og0("/app-api/system/app-game-plugin/list")
    id1<BaseResponse<List<GameInfo>>> listGamePlugins();
}
