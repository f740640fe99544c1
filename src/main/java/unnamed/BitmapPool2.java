package unnamed;

import android.graphics.Bitmap;

public interface BitmapPool2 {
   void recycle(Bitmap bitmap);

   void shutdown();
}
