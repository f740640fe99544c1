/*
 * Declares a frame-by-frame bitmap decoder over a buffer of image data, with a pool that hands out
 * and takes back bitmaps and byte and int arrays by size.
 */
package unnamed;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public interface ImageFrameDecoder {

   public interface BitmapPool {
      Bitmap obtain(int width, int height, Bitmap.Config config);

      byte[] obtainBytes(int size);

      int[] obtainInts(int size);

      void release(Bitmap bitmap);

      void releaseBytes(byte[] bytes);

      void releaseInts(int[] ints);
   }

   int getCurrentFrameIndex();

   Bitmap advance();

   void rewind();

   ByteBuffer getData();

   void clear();

   int getHeight();

   int getFrameCount();

   int getWidth();

   void reset();

   void setBitmapConfig(Bitmap.Config config);
}
