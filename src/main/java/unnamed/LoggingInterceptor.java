/*
 * Each request through the OkHttp client this is installed on is logged by method and URL. It is
 * then rebuilt with a tenant-id header, plus an Authorization header only when a non-empty access
 * token is stored.
 */
package unnamed;

import android.text.TextUtils;

import com.cyrato.gameskill.data.model.vo.LoginData;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each backend request and signs it with the stored login (Authorization: Bearer token) and the
 * tenant id.
 */
public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        AppLogger.verbose("Http", request.method() + " " + request.url());
        // header() replaces any existing header of the same name. Credentials are read per
        // request, so a new login applies to the next call.
        Request.Builder builder = request.newBuilder()
                .header("tenant-id", UserStore.getInstance().getTenantId());
        LoginData loginData = UserStore.getInstance().getLoginData();
        if (loginData != null && !TextUtils.isEmpty(loginData.getAccessToken())) {
            builder.header("Authorization", "Bearer " + loginData.getAccessToken());
        }
        return chain.proceed(builder.build());
    }
}
