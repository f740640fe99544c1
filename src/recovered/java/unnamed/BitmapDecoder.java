package unnamed;

import android.graphics.Bitmap;

public final class BitmapDecoder implements k02 {
  @Override
  public boolean b(Object source, ig1 options) {
    return BitmapDecoder.this.canDecodeBitmap((Bitmap) source, options);
  }

  @Override
  public e02 a(Object source, int width, int height, ig1 options) {
    return decodeBitmap((Bitmap) source, width, height, options);
  }

  /**
   * Wraps the given bitmap in a resource without decoding anything.
   *
   * @param source The bitmap to wrap.
   * @return A new resource holding the given bitmap.
   */
  public e02 decodeBitmap(Bitmap source, int width, int height, ig1 options) {
    return new BitmapResource(source);
  }

  /**
   * Accepts every bitmap.
   *
   * @param source Data to decode.
   * @param options Configuration options.
   */
  public boolean canDecodeBitmap(Bitmap source, ig1 options) {
    return true;
  }

  public static final class BitmapResource implements e02 {
    public final Bitmap bitmap;

    public BitmapResource(Bitmap bitmap) {
      this.bitmap = bitmap;
    }

    @Override
    public Bitmap get() {
      return bitmap;
    }

    // Size reported for the wrapped bitmap.
    @Override
    public int b() {
      return wv2.h(bitmap);
    }

    // Nothing to release here.
    @Override
    public void d() {
    }

    @Override
    public Class c() {
      return Bitmap.class;
    }
  }
}
