/*
 * Holds layout resource constants for the email login screen, the user profile screen and the
 * avatar and sex picker dialogs, plus one plain static int that can be reassigned.
 */
package unnamed;

public abstract class LayoutIds {
    public static int layoutId = 2130968911;

    // Layouts (R.layout) of the email login and profile screens.
    public static final int activityEmailLogin = com.cyrato.gameskill.R.layout.activity_email_login;
    public static final int activityUserProfile = com.cyrato.gameskill.R.layout.activity_user_profile;
    public static final int dialogAvatarPicker = com.cyrato.gameskill.R.layout.dialog_avatar_picker;
    public static final int dialogSexPicker = com.cyrato.gameskill.R.layout.dialog_sex_picker;
}
