package unnamed;

import com.cyrato.gameskill.R;

/** Colour resources (R.color) of the home screen and the game list. */
public abstract class Colors {
    public static final int tab_text_normal = R.color.tab_text_normal;
    public static final int tab_text_selected = R.color.tab_text_selected;
    public static final int game_badge_text = R.color.game_badge_text;
}
