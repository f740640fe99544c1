/*
 * Minimal plugin contract: a bitmap hook and a shutdown call.
 */
package unnamed;

import android.graphics.Bitmap;

public interface GamePlugin {
   void recycle(Bitmap bitmap);

   void shutdown();
}
