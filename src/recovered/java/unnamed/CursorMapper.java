/*
 * Singleton CursorFunction that casts its argument to Cursor and hands it to
 * CursorUtil.fromCursor; other argument types throw ClassCastException.
 */
package unnamed;

import android.database.Cursor;

public final class CursorMapper implements CursorUtil.CursorFunction {
   public static final CursorMapper INSTANCE = new CursorMapper();

   public static CursorUtil.CursorFunction getInstance() {
      return INSTANCE;
   }

   @Override
   public Object apply(Object cursor) {
      return CursorUtil.fromCursor((Cursor)cursor);
   }
}
