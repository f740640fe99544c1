package unnamed;

/**
 * Where the win/lose streak icon sits in the top band of the gold/shop box crop (fractions of the
 * band; the streak number is read to the right of it).
 */
public final class ZeroAnchor {
    public static final float LEFT = 0.55f;
    public static final float RIGHT = 0.70f;
    public static final float TOP = 0.05f;
    public static final float BOTTOM = 0.95f;

    private ZeroAnchor() {
    }

    public static final class IconBounds {
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;

        public IconBounds(int left, int top, int right, int bottom) {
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

    public static IconBounds compute(int width, int height) {
        return new IconBounds(Math.round(width * LEFT), Math.round(height * TOP),
                Math.min(width, Math.round(width * RIGHT)), Math.min(height, Math.round(height * BOTTOM)));
    }
}
