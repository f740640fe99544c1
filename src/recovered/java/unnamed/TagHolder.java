package unnamed;

import android.view.ViewGroup;

public abstract class TagHolder {
    public static TagHolder getHolder(ViewGroup viewGroup) {
        u03.a(viewGroup.getTag(rv1.b));
        return null;
    }

    public static void setHolder(ViewGroup viewGroup, TagHolder tagHolder) {
        // setTag with a key replaces any earlier value under rv1.b, so each view group holds at
        // most one holder.
        viewGroup.setTag(rv1.b, tagHolder);
    }
}
