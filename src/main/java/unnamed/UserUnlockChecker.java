package unnamed;

import android.content.Context;
import android.os.UserManager;

public abstract class UserUnlockChecker {

    /**
     * True if device supports user unlock, false otherwise
     */
    public static boolean isSupported() {
        return true;
    }

    /**
     * True if the user's credential encrypted storage is still locked.
     */
    public static boolean isUserLocked(Context context) {
        return isSupported() && !isUserUnlocked(context);
    }

    /**
     * Checks the status of the user's storage and returns true if it is unlocked.
     */
    public static boolean isUserUnlocked(Context context) {
        if (userUnlocked) {
            return true;
        }
        UserManager userManager = UserUnlockChecker.userManager;
        if (userManager == null) {
            synchronized (UserUnlockChecker.class) {
                userManager = UserUnlockChecker.userManager;
                if (userManager == null) {
                    userManager = context.getSystemService(UserManager.class);
                    UserUnlockChecker.userManager = userManager;
                    if (userManager == null) {
                        // Conservatively assume that user is not locked
                        return (userUnlocked = true);
                    }
                }
            }
        }

        boolean unlocked = userManager.isUserUnlocked();
        userUnlocked = unlocked;
        if (unlocked) {
            // Once unlocked the manager is no longer needed
            UserUnlockChecker.userManager = null;
        }
        return unlocked;
    }

    public static volatile boolean userUnlocked = !isSupported();
    public static volatile UserManager userManager;
}
