/*
 * Gives the home screen's drawable resource ids as static int fields, each read from R.drawable,
 * so callers name them through this one class.
 */
package unnamed;

import com.cyrato.gameskill.R;

/** Drawable resources (R.drawable) of the home screen. */
public abstract class Drawables {
    public static final int bg_mic = R.drawable.bg_mic;
    public static final int bg_mic_off = R.drawable.bg_mic_off;
    public static final int bottom_bar_bg = R.drawable.bottom_bar_bg;
    public static final int bottom_bar_bg_active = R.drawable.bottom_bar_bg_active;
    public static final int default_api = R.drawable.default_api;
    public static final int dot_active = R.drawable.dot_active;
    public static final int dot_inactive = R.drawable.dot_inactive;
    /**
     * These two ids and the pair below are each a base name with a "_p" variant, kept side by side
     * as the resources are.
     */
    public static final int ic_cfm = R.drawable.ic_cfm;
    public static final int ic_cfm_p = R.drawable.ic_cfm_p;
    public static final int ic_mic_listening = R.drawable.ic_mic_listening;
    public static final int ic_mic_off_item = R.drawable.ic_mic_off_item;
    public static final int ic_wzhp = R.drawable.ic_wzhp;
    public static final int ic_wzhp_p = R.drawable.ic_wzhp_p;
    public static final int mic_active_bg = R.drawable.mic_active_bg;
    public static final int tab_selected_bg = R.drawable.tab_selected_bg;
    public static final int bg_chat_user = R.drawable.bg_chat_user;
    public static final int bg_chat_assistant = R.drawable.bg_chat_assistant;
    /**
     * The only field whose name differs from its resource: it holds the ic_model_download
     * drawable.
     */
    public static final int notificationIcon = R.drawable.ic_model_download;
}
