/*
 * Runs a list of image header parsers in order against one image source and returns the first
 * definite answer: a result other than -1 from d, or a type other than UNKNOWN from h. Each source
 * kind, a file descriptor rewinder, an input stream or a byte buffer, gets a wrapper so every
 * parser can read it: the stream is marked once and reset after each parser, while the descriptor
 * path opens a new stream for each parser and calls rewinder.a() afterwards. A null stream or
 * buffer returns -1 or UNKNOWN without consulting any parser.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import unnamed.BufferUtils;
import unnamed.Options;
import unnamed.RecyclableBufferedStream;

public abstract class a {
    /**
     * Applies one parser and yields an int result, where -1 means it had no answer.
     */
    public interface g {
        int a(ImageHeaderParser p1) throws IOException;
    }

    /**
     * Same shape as g, for image type results.
     */
    public interface h {
        ImageHeaderParser.ImageType a(ImageHeaderParser p1) throws IOException;
    }

    public static int a(List list, ParcelFileDescriptorRewinder rewinder, Options options) throws IOException {
        return  d(
                list,
                new g() {
                    @Override
                    public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                        // The buffered wrapper is released in finally even when the parser throws,
                        // and rewinder.a() is then called after every parser, whether it succeeded
                        // or failed.
                        RecyclableBufferedStream recyclableBufferedStream = null;
                        try {
                            recyclableBufferedStream =
                                    new RecyclableBufferedStream(new FileInputStream(rewinder.a().getFileDescriptor()), options);
                            return imageHeaderParser.b(recyclableBufferedStream, options);
                        } finally {
                            if (recyclableBufferedStream != null) {
                                recyclableBufferedStream.release();
                            }
                            rewinder.a();
                        }
                    }
                });
    }

    public static int b(List list, InputStream inputStream, Options options) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        // Streams without mark support are wrapped so that reset can return to the marked point
        // before the next parser reads.
        InputStream recyclableBufferedStream = !inputStream.markSupported() ? new RecyclableBufferedStream(inputStream, options) : inputStream;
        // 5242880 is 5 x 1024 x 1024 bytes; reset after a parser is only guaranteed while that
        // parser has read no more than this since the mark.
        recyclableBufferedStream.mark(5242880);

        InputStream finalRecyclableBufferedStream = recyclableBufferedStream;
        return d(
                list,
                new g() {
                    @Override
                    public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                        try {
                            return imageHeaderParser.b(finalRecyclableBufferedStream, options);
                        } finally {
                            // Reset runs in finally so the next parser starts at the mark even if
                            // this one threw; a failed reset would itself throw IOException.
                            finalRecyclableBufferedStream.reset();
                        }
                    }
                });
    }

    public static int c(List list, ByteBuffer byteBuffer, Options options) throws IOException {
        if (byteBuffer == null) {
            return -1;
        }
        return  d(
                list,
                new g() {
                    @Override
                    public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                        try {
                            return imageHeaderParser.c(byteBuffer, options);
                        } finally {
                            // BufferUtils.release runs after each parser, whether it returned or
                            // threw.
                            BufferUtils.release(byteBuffer);
                        }
                    }
                });
    }

    /**
     * Tries parsers in list order and stops at the first result other than -1; an empty list, or
     * parsers that all answer -1, yields -1. For example, answers -1 then 6 return 6 without
     * calling a third parser. An IOException ends the loop and propagates.
     */
    public static int d(List list, g orientationParser) throws IOException {
        for (int i = 0; i < list.size(); i++) {
            ImageHeaderParser imageHeaderParser = (ImageHeaderParser) list.get(i);
            int parseOrientation = orientationParser.a(imageHeaderParser);
            if (parseOrientation != -1) {
                return parseOrientation;
            }
        }
        return -1;
    }

    /**
     * Same loop for types: the first result other than UNKNOWN wins, otherwise UNKNOWN.
     */
    public static ImageHeaderParser.ImageType h(List list, h typeParser) throws IOException {
        for (int i = 0; i < list.size(); i++) {
            ImageHeaderParser.ImageType parseType = typeParser.a((ImageHeaderParser) list.get(i));
            if (parseType != ImageHeaderParser.ImageType.UNKNOWN) {
                return parseType;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    public static ImageHeaderParser.ImageType e(List list, ParcelFileDescriptorRewinder rewinder, Options options) throws IOException {
        return h(
                list,
                new h() {
                    @Override
                    public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                        RecyclableBufferedStream recyclableBufferedStream = null;
                        try {
                            recyclableBufferedStream =
                                    new RecyclableBufferedStream(new FileInputStream(rewinder.a().getFileDescriptor()), options);
                            return imageHeaderParser.d(recyclableBufferedStream);
                        } finally {
                            if (recyclableBufferedStream != null) {
                                recyclableBufferedStream.release();
                            }
                            rewinder.a();
                        }
                    }
                });
    }

    public static ImageHeaderParser.ImageType f(List list, InputStream inputStream, Options options) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        InputStream recyclableBufferedStream = !inputStream.markSupported() ? new RecyclableBufferedStream(inputStream, options) : inputStream;
        // Same 5 MiB read limit as b, so each parser's reads must stay within it for the reset to
        // hold.
        recyclableBufferedStream.mark(5242880);

        InputStream finalRecyclableBufferedStream = recyclableBufferedStream;
        return h(
                list,
                new h() {
                    @Override
                    public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                        try {
                            return imageHeaderParser.d(finalRecyclableBufferedStream);
                        } finally {
                            finalRecyclableBufferedStream.reset();
                        }
                    }
                });
    }

    /**
     * Unlike c, takes no Options and hands the buffer to the parser's a method.
     */
    public static ImageHeaderParser.ImageType g(List list, ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return  h(
                list,
                new h() {
                    @Override
                    public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                        try {
                            return imageHeaderParser.a(byteBuffer);
                        } finally {
                            BufferUtils.release(byteBuffer);
                        }
                    }
                });
    }
}
