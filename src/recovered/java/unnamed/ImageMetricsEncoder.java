/*
 * Writes an ImageCompressionInfo into an ObjectEncoderContext as four named fields. The static
 * block gives each FieldDescriptor its own tag from 1 to 4. encode adds the fields in the order
 * format, original size, compressed size, then the tag-4 field. The shared INSTANCE keeps no state
 * between calls.
 */
package unnamed;

import java.io.IOException;

public final class ImageMetricsEncoder implements ObjectEncoder {
    public static final ImageMetricsEncoder INSTANCE = new ImageMetricsEncoder();
    public static final FieldDescriptor ENTRY_KEY;
    public static final FieldDescriptor FORMAT_KEY;
    public static final FieldDescriptor ORIGINAL_SIZE_KEY;
    public static final FieldDescriptor COMPRESSED_SIZE_KEY;

    static {
        // Each descriptor uses a fresh EncoderBuilder so that one field's tag cannot carry over to
        // the next.
        FieldDescriptor.Builder builder = FieldDescriptor.builder("imageFormat");
        EncoderBuilder imv = new EncoderBuilder();
        imv.tag(1);
        FORMAT_KEY = builder.withProperty(imv.build()).build();

        builder = FieldDescriptor.builder("originalImageSize");
        imv = new EncoderBuilder();
        imv.tag(2);
        ORIGINAL_SIZE_KEY = builder.withProperty(imv.build()).build();

        builder = FieldDescriptor.builder("compressedImageSize");
        imv = new EncoderBuilder();
        imv.tag(3);
        COMPRESSED_SIZE_KEY = builder.withProperty(imv.build()).build();

        builder = FieldDescriptor.builder("");
        imv = new EncoderBuilder();
        imv.tag(4);
        ENTRY_KEY = builder.withProperty(imv.build()).build();
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        // Both casts throw ClassCastException if the encoder is called with other types.
        ImageCompressionInfo info = (ImageCompressionInfo) obj;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        objectEncoderContext.add(FORMAT_KEY, info.getImageFormat());
        objectEncoderContext.add(ORIGINAL_SIZE_KEY, info.getOriginalImageSize());
        objectEncoderContext.add(COMPRESSED_SIZE_KEY, info.getCompressedImageSize());
        // The tag-4 field is always added with a null value.
        objectEncoderContext.add(ENTRY_KEY, null);
    }
}
