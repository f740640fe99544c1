package unnamed;

import com.cyrato.gameskill.data.model.vo.CloudConfigData;
import com.cyrato.gameskill.http.model.BaseResponse;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The config server's per-user API keys for this app and version.
 */
public interface CloudConfigApi {

    @GET("/app-api/system/cloud-config/get")
    Observable<BaseResponse<CloudConfigData>> fetchConfig(@Query("app") String app, @Query("version") String version);
}
