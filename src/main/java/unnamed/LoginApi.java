package unnamed;

import com.cyrato.gameskill.data.model.UserInfo;
import com.cyrato.gameskill.data.model.vo.BindMobileWithWechatResponse;
import com.cyrato.gameskill.data.model.vo.EmailLoginRequest;
import com.cyrato.gameskill.data.model.vo.GoogleAuthConfig;
import com.cyrato.gameskill.data.model.vo.GoogleChallenge;
import com.cyrato.gameskill.data.model.vo.GoogleLoginRequest;
import com.cyrato.gameskill.data.model.vo.LoginData;
import com.cyrato.gameskill.data.model.vo.SendCodeRequest;
import com.cyrato.gameskill.data.model.vo.SendEmailCodeRequest;
import com.cyrato.gameskill.data.model.vo.SmsLoginRequest;
import com.cyrato.gameskill.data.model.vo.UpdateMobileRequest;
import com.cyrato.gameskill.data.model.vo.UpdateUserRequest;
import com.cyrato.gameskill.data.model.vo.WxLoginRequest;
import com.cyrato.gameskill.http.model.BaseResponse;

import io.reactivex.rxjava3.core.Observable;
import okhttp3.MultipartBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;

/**
 * The backend's account endpoints: sign-in (SMS, email, WeChat, Google), verification codes and the
 * user's profile. Every answer comes in the {code, data, msg} wrapper.
 */
public interface LoginApi {

    /** Sends an SMS code; scene 1 = login or the old number, 2 = binding a number. */
    @POST("/app-api/member/auth/send-sms-code")
    Observable<BaseResponse<Boolean>> sendSmsCode(@Body SendCodeRequest request);

    @POST("/app-api/member/auth/sms-login")
    Observable<BaseResponse<LoginData>> smsLogin(@Body SmsLoginRequest request);

    @POST("/app-api/member/auth/send-email-code")
    Observable<BaseResponse<Boolean>> sendEmailCode(@Body SendEmailCodeRequest request);

    @POST("/app-api/member/auth/email-login")
    Observable<BaseResponse<LoginData>> login(@Body EmailLoginRequest request);

    /** WeChat login; a LoginData without userId means a phone number must be bound first. */
    @POST("/app-api/member/auth/social-login")
    Observable<BaseResponse<LoginData>> login(@Body WxLoginRequest request);

    @GET("/app-api/member/auth/google/config")
    Observable<BaseResponse<GoogleAuthConfig>> fetchGoogleConfig();

    @GET("/app-api/member/auth/google/challenge")
    Observable<BaseResponse<GoogleChallenge>> fetchGoogleChallenge();

    @POST("/app-api/member/auth/google/login")
    Observable<BaseResponse<LoginData>> loginWithGoogle(@Body GoogleLoginRequest request);

    @GET("/app-api/member/user/get")
    Observable<BaseResponse<UserInfo>> getUserInfo();

    /** Saves avatar, nickname and sex together. */
    @PUT("/app-api/member/user/update")
    Observable<BaseResponse<Boolean>> updateUserInfo(@Body UpdateUserRequest request);

    /** Binds a number to the signed-in (e.g. WeChat) account. */
    @PUT("/app-api/member/user/bind-mobile")
    Observable<BaseResponse<BindMobileWithWechatResponse>> bindMobileWithWechat(@Body UpdateMobileRequest request);

    /** Replaces the bound number; the request carries the old number's code and the new one's. */
    @PUT("/app-api/member/user/update-mobile")
    Observable<BaseResponse<Boolean>> changeMobile(@Body UpdateMobileRequest request);

    /** Uploads a file (part "file") and answers its URL. */
    @Multipart
    @POST("/app-api/infra/file/upload")
    Observable<BaseResponse<String>> uploadAvatar(@Part MultipartBody.Part file);
}
