/*
 * Holds view resource constants for the home screen's input and sheet views and for the avatar and
 * sex picker dialogs.
 */
package unnamed;

public abstract class ViewIds {
    /**
     * These three are plain static ints rather than final constants, so code elsewhere can
     * reassign them.
     */
    public static int toolbarId = 2131296543;
    public static int contentId = 2131296864;
    public static int footerId = 2131297045;

    // View ids (R.id) of the home screen and its game sheet.
    public static final int swipe_area = com.cyrato.gameskill.R.id.swipe_area;
    public static final int input_panel = com.cyrato.gameskill.R.id.input_panel;
    public static final int input_edit = com.cyrato.gameskill.R.id.input_edit;
    public static final int sheet_header = com.cyrato.gameskill.R.id.sheet_header;
    public static final int sheet_list = com.cyrato.gameskill.R.id.sheet_list;
    public static final int sheet_close = com.cyrato.gameskill.R.id.sheet_close;

    // View ids (R.id) of the avatar and sex picker dialogs.
    public static final int tvGallery = com.cyrato.gameskill.R.id.tvGallery;
    public static final int tvCamera = com.cyrato.gameskill.R.id.tvCamera;
    public static final int tvCancel = com.cyrato.gameskill.R.id.tvCancel;
    public static final int tvSecret = com.cyrato.gameskill.R.id.tvSecret;
    public static final int tvMale = com.cyrato.gameskill.R.id.tvMale;
    public static final int tvFemale = com.cyrato.gameskill.R.id.tvFemale;
}
