/*
 * Declares one Retrofit GET call to the app game plugin list path, returning a BaseResponse with a
 * GameInfo list as an RxJava Observable.
 */
package unnamed;

import com.cyrato.gameskill.data.model.GameInfo;
import com.cyrato.gameskill.http.model.BaseResponse;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.GET;

public interface GamePluginApi {
    @GET("/app-api/system/app-game-plugin/list")
    Observable<BaseResponse<List<GameInfo>>> listGamePlugins();
}
