package unnamed;

import java.util.regex.Pattern;

/**
 * Checks for the phone login and binding forms: a mainland mobile number and an SMS code.
 */
public final class InputValidator {

    public static final Pattern PHONE_PATTERN = Pattern.compile("1[3-9]\\d{9}");
    public static final Pattern CODE_PATTERN = Pattern.compile("\\d{4,6}");

    public static boolean isValidPhone(String phone) {
        return phone != null && PHONE_PATTERN.matcher(phone.trim()).matches();
    }

    public static boolean isValidCode(String code) {
        return code != null && CODE_PATTERN.matcher(code.trim()).matches();
    }
}
