package unnamed;

import com.cyrato.gameskill.R;

/** Style resources (R.style). */
public abstract class StyleIds {
    /** Dialog theme of the pickers that slide in at the bottom of the profile screen. */
    public static final int bottomDialog = R.style.BottomDialog;
}
