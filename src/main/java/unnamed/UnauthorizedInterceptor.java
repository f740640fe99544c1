package unnamed;

import org.json.JSONObject;

//登录凭据校验拦截器
public class UnauthorizedInterceptor implements RequestHandler {
    @Override
    public HttpResponse handle(RequestHandler.PendingRequest chain)  {
        HttpResponse response = chain.process(chain.getRequest());
        c12 body = response.a();
        if (body == null) return response;
        l51 mediaType = body.e();
        String bodyStr = body.y();
        try {
            JSONObject apibody = new JSONObject(bodyStr);// 先解析响应体
            // A JSON "code" of 400 or 401 logs the user out. Non-JSON bodies are ignored and the
            // response still passes through.
            if (apibody.optInt("code") == 400 || apibody.optInt("code") == 401){
                UserStore.getInstance().logout();
            }
        } catch (Exception e) {
        }
        // The body text was consumed above, so the response is rebuilt with the same string and
        // media type.
        c12 newBody = c12.h(bodyStr, mediaType);
        response = response.J().b(newBody).c();
        return response;
    }

}
