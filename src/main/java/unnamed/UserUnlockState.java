/*
 * Reports whether the current user is unlocked by asking the `UserManager` system service. The
 * outer method simply delegates to the nested one.
 */
package unnamed;

import android.content.Context;
import android.os.UserManager;

public abstract class UserUnlockState {

    public abstract static class UserManagerAccess {

        public static boolean isUserUnlocked3(Context context) {
            return context.getSystemService(UserManager.class).isUserUnlocked();
        }
    }

    public static boolean isUserUnlocked2(Context context) {
        return UserManagerAccess.isUserUnlocked3(context);
    }
}
