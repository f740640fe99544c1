package unnamed;

import android.util.Patterns;

import java.util.Locale;

/**
 * Checks for the email login form.
 */
public final class ValidationUtil {

    /** Trimmed and lower-cased; null gives "". */
    public static String normalizeEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** The password (or the mailed code typed in its place): 6 to 32 characters. */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 6 && password.length() <= 32;
    }
}
