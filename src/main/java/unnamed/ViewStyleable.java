package unnamed;

import com.cyrato.gameskill.R;

/** Styleable attribute sets (R.styleable) of the app's custom views. */
public abstract class ViewStyleable {
    public static final int[] ROUND_IMAGE_VIEW = R.styleable.RoundImageView;
    public static final int CORNER_TYPE = R.styleable.RoundImageView_cornerType;
    public static final int ROUND_RADIUS = R.styleable.RoundImageView_roundRadius;
}
