package unnamed;

// Represents the size of an image instance
public final class ImageSize {
    public final int width;
    public final int height;

    // @param width the width of the image in pixels
    // @param height the height of the image in pixels
    public ImageSize(int width, int height) {
        // Each side must be in 0..32766, so it fits in 15 bits and hashCode's two halves cannot
        // overlap.
        Checks.ensure(width < 32767 && width >= 0);
        Checks.ensure(height < 32767 && height >= 0);

        this.width = width;
        this.height = height;
    }

    // Gets the height of the image in pixels
    public final int getHeight() {
        return height;
    }

    // Gets the width of the image in pixels.
    public final int getWidth() {
        return width;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof ImageSize) {
            ImageSize otherSize = (ImageSize) other;

            return width == otherSize.width && height == otherSize.height;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // For example, 640x480 hashes to (640 << 16) | 480 = 41943520.
        int leftPart = width << 16;
        return leftPart | height;
    }

    @Override
    public final String toString() {
        int w = width;
        int h = height;
        return w + "x" + h;
    }

}
