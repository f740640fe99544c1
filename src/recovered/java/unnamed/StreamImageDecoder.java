/*
 * Resource decoder that accepts any InputStream, buffers all of it through StreamBuffers.read, and
 * passes an ImageDecoder source with the requested size and options to SourceDecoder.
 */
package unnamed;

import android.graphics.ImageDecoder;

import java.io.IOException;
import java.io.InputStream;

public final class StreamImageDecoder implements ResourceDecoder {
  public final SourceDecoder bitmapDecoder = new SourceDecoder();

  @Override
  public DecodedResource decode(Object data, int i, int i2, DecodeOptions options) throws IOException {
    // The data must be an InputStream; any other type fails with ClassCastException.
    return decodeStream((InputStream) data, i, i2, options);
  }

  @Override
  public boolean handles(Object data, DecodeOptions options) {
    return handlesStream((InputStream) data, options);
  }

  public DecodedResource decodeStream(InputStream inputStream, int i, int i2, DecodeOptions options) throws IOException {
    ImageDecoder.Source createSource;
    // The whole stream is read into memory before decoding begins.
    createSource = ImageDecoder.createSource(StreamBuffers.read(inputStream));
    return this.bitmapDecoder.decode(createSource, i, i2, options);
  }

  /**
   * Accepts every stream without reading its header.
   */
  public boolean handlesStream(InputStream inputStream, DecodeOptions options) {
    return true;
  }
}
