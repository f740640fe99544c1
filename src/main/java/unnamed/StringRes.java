/*
 * Groups resource ids by screen. The game launcher and game list dialogs come first, then the
 * login screen with its sign-in progress and error states, then the model download service and the
 * model preparation screen. Some ids are shared with StringIds and Strings, so editing such a
 * resource changes more than one screen.
 */
package unnamed;

import com.cyrato.gameskill.R;

/** String resources (R.string) of the game launcher, the game list and the login and model screens. */
public abstract class StringRes {
    public static final int game_not_supported = R.string.game_not_supported;
    public static final int tft_mode_title = R.string.tft_mode_title;
    /**
     * confirm and cancel are plain dialog button labels. cancel is the same resource as
     * Strings.cancel.
     */
    public static final int confirm = R.string.confirm;
    public static final int cancel = R.string.cancel;
    public static final int game_default_description = R.string.game_default_description;

    // Login screen and WeChat callback.
    public static final int termsAgreement = R.string.terms_agreement_html;
    /**
     * Same resource as StringIds.agreeTermsRequired.
     */
    public static final int agreeTermsFirst = R.string.agree_terms_first;
    public static final int wechatRequestFailed = R.string.wechat_request_failed;
    public static final int wechatLoggingIn = R.string.wechat_logging_in;
    public static final int googleLoggingIn = R.string.google_logging_in;
    public static final int challengeExpired = R.string.google_challenge_expired;
    public static final int invalidCredential = R.string.google_invalid_credential;
    public static final int invalidConfig = R.string.google_invalid_config;
    public static final int networkError = R.string.network_error;
    public static final int noGoogleAccount = R.string.no_google_account;
    public static final int playServicesUnavailable = R.string.play_services_unavailable;
    public static final int googleLoginFailed = R.string.google_login_failed;
    /**
     * Same resource as StringIds.loginSuccess.
     */
    public static final int loginSuccess = R.string.login_success;
    public static final int PHONE_REQUIRED = R.string.phone_required;

    // Model download service and model preparation screen.
    public static final int channelName = R.string.model_download_channel_name;
    public static final int notificationTitle = R.string.model_download_notification_title;
    public static final int startingMessage = R.string.model_download_starting;
    public static final int preparing = R.string.model_download_preparing;
    public static final int downloadingMessage = R.string.model_download_downloading;
    public static final int finalizing = R.string.model_download_finalizing;
    public static final int readyMessage = R.string.model_download_ready;
    public static final int allModelsReady = R.string.model_download_all_ready;
    /**
     * offlineReady and cloudPipelineReady are separate resources, so the ready message can differ
     * between the on-device pipeline and the cloud pipeline.
     */
    public static final int offlineReady = R.string.model_download_offline_ready;
    public static final int cloudPipelineReady = R.string.model_download_cloud_ready;
    public static final int cancelledMessage = R.string.model_download_cancelled;
    public static final int unsupportedDevice = R.string.model_download_unsupported_device;
    public static final int missingModel = R.string.model_download_missing_model;
    public static final int insufficientStorage = R.string.model_download_insufficient_storage;
    public static final int defaultMessage = R.string.model_download_default_message;
    public static final int unknownError = R.string.model_download_unknown_error;
    /**
     * preparing_model is a different resource from model_download_preparing, which the preparing
     * field above uses. Changing one text does not change the other.
     */
    public static final int preparing_model = R.string.preparing_model;
    public static final int model_compatibility_not_supported_title = R.string.model_compatibility_not_supported_title;
    public static final int model_compatibility_unsupported_toast = R.string.model_compatibility_unsupported_toast;
}
