package unnamed;

/**
 * The streak icon inside the top slice of the GOLD_SHOP box: a square at the left end of the slice,
 * as tall as the slice.
 */
public final class IconRoiLocator {

    private IconRoiLocator() {
    }

    public static Region locate(int width, int height) {
        int side = Math.max(1, Math.min(width, height));
        return new Region(0, 0, side, side);
    }

    public static final class Region {
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;

        public Region(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public int width() {
            return right - left;
        }

        public int height() {
            return bottom - top;
        }
    }
}
