/*
 * Holds drawable resource ids from the app's generated R class, grouped by screen, so that views
 * refer to them through one class. The final fields are copied once, when the class initializes.
 */
package unnamed;

public abstract class ResourceIds {
    /**
     * Unlike the other fields, this one is neither final nor taken from R: it is a literal int,
     * and any code can reassign it at runtime.
     */
    public static int resourceId = 2131230929;

    // Drawables (R.drawable) of the game screens.
    public static final int deltaHeaderBackground = com.cyrato.gameskill.R.drawable.delta_header_background;
    public static final int deltaFirstFeatureIcon = com.cyrato.gameskill.R.drawable.delta_feature_icon_1;
    public static final int deltaSecondFeatureIcon = com.cyrato.gameskill.R.drawable.delta_feature_icon_2;
    public static final int deltaThirdFeatureIcon = com.cyrato.gameskill.R.drawable.delta_feature_icon_3;
    public static final int tftHeaderBackground = com.cyrato.gameskill.R.drawable.tft_header_background;
    public static final int tftFirstFeatureIcon = com.cyrato.gameskill.R.drawable.tft_feature_icon_1;
    public static final int tftSecondFeatureIcon = com.cyrato.gameskill.R.drawable.tft_feature_icon_2;
    public static final int tftThirdFeatureIcon = com.cyrato.gameskill.R.drawable.tft_feature_icon_3;
    public static final int defaultGameIcon = com.cyrato.gameskill.R.drawable.default_game_icon;
    public static final int selectedGameBackground = com.cyrato.gameskill.R.drawable.selected_game_background;
    public static final int gameCardPlaceholder = com.cyrato.gameskill.R.drawable.game_card_placeholder;
    public static final int gameBadgeBackground = com.cyrato.gameskill.R.drawable.game_badge_background;
    public static final int gameTagBackground = com.cyrato.gameskill.R.drawable.game_tag_background;

    // Drawables (R.drawable) of the login, profile and permission screens.
    public static final int emailLoginIcon = com.cyrato.gameskill.R.drawable.ic_login_email;
    public static final int phoneLoginIcon = com.cyrato.gameskill.R.drawable.ic_login_phone;
    public static final int defaultAvatar = com.cyrato.gameskill.R.drawable.default_avatar;
    public static final int ic_permission_granted = com.cyrato.gameskill.R.drawable.ic_permission_granted;
    public static final int ic_permission_denied = com.cyrato.gameskill.R.drawable.ic_permission_denied;
    // Delta panel icons (DeltaPanelsView).
    public static final int ic_phone_on = com.cyrato.gameskill.R.drawable.ic_phone_on;
    /**
     * Icons come in on/off pairs per state, plus a single offline icon with no counterpart.
     */
    public static final int ic_phone_off = com.cyrato.gameskill.R.drawable.ic_phone_off;
    public static final int ic_broadcast_on = com.cyrato.gameskill.R.drawable.ic_broadcast_on;
    public static final int ic_broadcast_off = com.cyrato.gameskill.R.drawable.ic_broadcast_off;
    public static final int ic_offline = com.cyrato.gameskill.R.drawable.ic_offline;
}
