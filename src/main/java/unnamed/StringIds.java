/*
 * Holds resource ids for the email login screen and for binding or changing a mobile number, so
 * those screens refer to these constants rather than to R.string directly. Several ids point at
 * the same resources as fields of StringRes and Strings, so changing one resource text changes
 * every screen that uses it.
 */
package unnamed;

import com.cyrato.gameskill.R;

/** String resources (R.string) of the email login and mobile binding screens. */
public abstract class StringIds {
    /**
     * Same resource as StringRes.termsAgreement and Strings.sms_login_agreement_html, so a change
     * to its text shows on all three screens.
     */
    public static final int agreementHtml = R.string.terms_agreement_html;
    public static final int emailInvalid = R.string.email_invalid;
    public static final int codeSent = R.string.code_sent;
    public static final int requestFailed = R.string.request_failed;
    public static final int passwordInvalid = R.string.password_invalid;
    /**
     * Shares agree_terms_first with StringRes.agreeTermsFirst.
     */
    public static final int agreeTermsRequired = R.string.agree_terms_first;
    /**
     * Same resource as StringRes.loginSuccess, so both login flows show one success message.
     */
    public static final int loginSuccess = R.string.login_success;
    public static final int userNotFound = R.string.user_not_found;
    public static final int passwordWrong = R.string.password_wrong;
    public static final int serverError = R.string.server_error;
    public static final int accountDisabled = R.string.account_disabled;
    public static final int tooManyAttempts = R.string.too_many_attempts;
    public static final int loginFailed = R.string.login_failed;
    /**
     * Shares resend_code_countdown with Strings.resend_code_countdown.
     */
    public static final int resendCountdown = R.string.resend_code_countdown;
    public static final int resendCode = R.string.resend_code;
    public static final int noMobileBound = R.string.no_mobile_bound;
    public static final int bindMobileTitle = R.string.bind_mobile_title;
    public static final int bindMobileHeading = R.string.bind_mobile_heading;
    public static final int bindMobileDescription = R.string.bind_mobile_description;
    public static final int mobileLabel = R.string.mobile_label;
    public static final int mobileHint = R.string.mobile_hint;
    public static final int bindMobileButton = R.string.bind_mobile_button;
    /**
     * The change-number strings come in two groups: the step-one strings go with verifying the
     * current number, and the step-two strings go with binding the new one.
     */
    public static final int changeMobileTitle = R.string.change_mobile_title;
    public static final int changeMobileStepOne = R.string.change_mobile_step_one;
    public static final int verifyOldMobileHeading = R.string.verify_old_mobile_heading;
    public static final int verifyOldMobileDescription = R.string.verify_old_mobile_description;
    public static final int currentMobileLabel = R.string.current_mobile_label;
    public static final int nextStepButton = R.string.next_step_button;
    public static final int changeMobileStepTwo = R.string.change_mobile_step_two;
    public static final int bindNewMobileHeading = R.string.bind_new_mobile_heading;
    public static final int bindNewMobileDescription = R.string.bind_new_mobile_description;
    public static final int changeMobileButton = R.string.change_mobile_button;
    /**
     * Same resource as Strings.send_code.
     */
    public static final int sendCodeButton = R.string.send_code;
    public static final int invalidMobile = R.string.invalid_mobile;
    public static final int sendCodeRejected = R.string.send_code_rejected;
    /**
     * Same resource as Strings.sms_send_too_fast_message.
     */
    public static final int sendCodeTooFast = R.string.send_code_too_fast;
    public static final int invalidCode = R.string.invalid_code;
    public static final int sameMobile = R.string.same_mobile;
    /**
     * Same resource as Strings.bind_mobile_success. The failure text is only in
     * Strings.bind_mobile_failed.
     */
    public static final int bindMobileSuccess = R.string.bind_mobile_success;
    public static final int changeMobileSuccess = R.string.change_mobile_success;
    public static final int bindMobileAccountMismatch = R.string.bind_mobile_account_mismatch;
}
