/*
 * Adapts a generic decoder interface to ByteBuffer input backed by a shared encoder. The untyped b
 * and a cast their source to ByteBuffer and forward to typed helpers, which call the encoder's q
 * and g. Passing any other source type throws ClassCastException.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteBufferDecoder implements k02 {
   public final h40 encoder;

   @Override
   public boolean b(Object source, ig1 options) {
      return this.canDecodeByteBuffer((ByteBuffer) source, options);
   }

   @Override
   public e02 a(Object source, int width, int height, ig1 options) throws IOException {
      return this.decodeByteBuffer((ByteBuffer) source, width, height, options);
   }

   public ByteBufferDecoder(h40 encoder) {
      super();
      this.encoder = encoder;
   }

   public e02 decodeByteBuffer(ByteBuffer source, int width, int height, ig1 options) throws IOException {
      return this.encoder.g(source, width, height, options);
   }

   public boolean canDecodeByteBuffer(ByteBuffer source, ig1 options) {
      return this.encoder.q(source);
   }
}
