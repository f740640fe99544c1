/*
 * Resource ids for the home screen (welcome and empty messages, voice status and its tap actions,
 * game list dialogs and the drawer) and for the settings screens: SMS login, mobile binding, and
 * the dialogs that clear the cache or the app data.
 */
package unnamed;

import com.cyrato.gameskill.R;

/** String resources (R.string) of the home screen and the settings screens. */
public abstract class Strings {
    public static final int message_welcome = R.string.message_welcome;
    public static final int message_assistant_empty = R.string.message_assistant_empty;
    public static final int account_age_days = R.string.account_age_days;
    public static final int mobile_not_bound = R.string.mobile_not_bound;
    public static final int voice_status_listening = R.string.voice_status_listening;
    public static final int voice_status_mic_off = R.string.voice_status_mic_off;
    public static final int voice_status_idle = R.string.voice_status_idle;
    public static final int voice_action_tap_stop = R.string.voice_action_tap_stop;
    public static final int voice_action_tap_start = R.string.voice_action_tap_start;
    public static final int empty_game_list = R.string.empty_game_list;
    public static final int dialog_title_select_game = R.string.dialog_title_select_game;
    public static final int dialog_title_game_info = R.string.dialog_title_game_info;
    public static final int drawer_game_count = R.string.drawer_game_count;
    public static final int rtc_disabled_hint = R.string.rtc_disabled_hint;
    public static final int banner_click_hint = R.string.banner_click_hint;

    // SMS login and storage settings.
    public static final int sms_login_agreement_html = R.string.terms_agreement_html;
    /**
     * Maps to send_code_too_fast, which it shares with StringIds.sendCodeTooFast.
     */
    public static final int sms_send_too_fast_message = R.string.send_code_too_fast;
    public static final int resend_code_countdown = R.string.resend_code_countdown;
    public static final int send_code = R.string.send_code;
    /**
     * bind_mobile_success is shared with StringIds.bindMobileSuccess. bind_mobile_failed is
     * referenced only here.
     */
    public static final int bind_mobile_success = R.string.bind_mobile_success;
    public static final int bind_mobile_failed = R.string.bind_mobile_failed;
    public static final int clear_cache = R.string.clear_cache;
    public static final int clear_cache_message = R.string.clear_cache_message;
    /**
     * Same resource as StringRes.cancel.
     */
    public static final int cancel = R.string.cancel;
    /**
     * The field is named clear, but the resource it points to is storage_clear.
     */
    public static final int clear = R.string.storage_clear;
    public static final int clear_app_data = R.string.clear_app_data;
    public static final int clear_app_data_message = R.string.clear_app_data_message;
    public static final int cache_cleared = R.string.cache_cleared;
    /**
     * cache_clear_partial is a separate message from cache_cleared, for a partial clear, so
     * callers choose between the two.
     */
    public static final int cache_clear_partial = R.string.cache_clear_partial;
    public static final int app_data_cleared = R.string.app_data_cleared;
    public static final int app_data_clear_failed = R.string.app_data_clear_failed;
}
