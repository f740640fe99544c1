/*
 * Logs the user out through UserStore when a response body parses as a JSON object whose "code" is
 * 400 or 401. Other bodies pass on unchanged.
 */
package unnamed;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

//登录凭据校验拦截器
public class UnauthorizedInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ResponseBody body = response.body();
        if (body == null) return response;
        MediaType mediaType = body.contentType();
        // string() consumes the one-shot body, so a new body is rebuilt below from the same text
        // and media type.
        String bodyStr = body.string();
        try {
            JSONObject apibody = new JSONObject(bodyStr);// 先解析响应体
            if (apibody.optInt("code") == 400 || apibody.optInt("code") == 401){
                UserStore.getInstance().logout();
            }
        } catch (Exception e) {
        }
        ResponseBody newBody = ResponseBody.create(bodyStr, mediaType);
        response = response.newBuilder().body(newBody).build();
        return response;
    }

}
