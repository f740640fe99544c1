/*
 * Re-exports layout resource ids as constants under names of this class, so other code can refer
 * to a layout without importing R. Each constant takes the value of the same-named R.layout field,
 * except FLOATING_PUSH_TO_TALK, whose upper-case name points at floating_push_to_talk. The first
 * group lists the data-bound layouts, the second the plain ones.
 */
package unnamed;

import com.cyrato.gameskill.R;

/** Layout ids (R.layout): the data-bound layouts of DataBinderMapperImpl, then the plain ones. */
public abstract class LayoutResourceIds {
    /**
     * Data-bound layouts; adding or removing a layout here should match the set of generated
     * bindings.
     */
    public static final int activity_asset_preparation = R.layout.activity_asset_preparation;
    public static final int activity_bind_mobile = R.layout.activity_bind_mobile;
    public static final int activity_edit_nickname = R.layout.activity_edit_nickname;
    public static final int activity_email_login = R.layout.activity_email_login;
    public static final int activity_game_detail = R.layout.activity_game_detail;
    public static final int activity_language_settings = R.layout.activity_language_settings;
    public static final int activity_login = R.layout.activity_login;
    public static final int activity_main = R.layout.activity_main;
    public static final int activity_panels = R.layout.activity_panels;
    public static final int activity_permission_settings = R.layout.activity_permission_settings;
    public static final int activity_rtc_test = R.layout.activity_rtc_test;
    public static final int activity_sms_login = R.layout.activity_sms_login;
    public static final int activity_storage_settings = R.layout.activity_storage_settings;
    public static final int activity_user_profile = R.layout.activity_user_profile;
    /**
     * Bound by ItemLayoutBinding, which attaches only the root view and reads none of its
     * children.
     */
    public static final int dialog_unsupported_device = R.layout.dialog_unsupported_device;
    public static final int fragment_mine = R.layout.fragment_mine;
    public static final int fragment_robot = R.layout.fragment_robot;
    public static final int layout_delta_panels_view = R.layout.layout_delta_panels_view;
    public static final int layout_game_start_view = R.layout.layout_game_start_view;
    public static final int layout_panels_view = R.layout.layout_panels_view;
    public static final int layout_projection_view = R.layout.layout_projection_view;
    public static final int layout_screenshot_view = R.layout.layout_screenshot_view;
    public static final int layout_tft_panels_view = R.layout.layout_tft_panels_view;
    public static final int layout_video_record_view = R.layout.layout_video_record_view;

    /**
     * Layouts outside the data-binding list; renaming a layout file breaks its R reference here at
     * compile time.
     */
    public static final int item_game_bottom = R.layout.item_game_bottom;
    public static final int item_game_feature = R.layout.item_game_feature;
    public static final int item_game_card = R.layout.item_game_card;
    public static final int item_game_grid = R.layout.item_game_grid;
    public static final int item_game_sheet = R.layout.item_game_sheet;
    public static final int item_banner = R.layout.item_banner;
    public static final int item_chat_message = R.layout.item_chat_message;
    public static final int activity_model_preparation = R.layout.activity_model_preparation;
    /**
     * The constant name differs from the resource name, so search for floating_push_to_talk as
     * well when tracing where this layout is used.
     */
    public static final int FLOATING_PUSH_TO_TALK = R.layout.floating_push_to_talk;
}
