/*
 * Wraps a row id as a t52.b function, so a database handed to apply later is passed with that id
 * to t52.B.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

public final class LongIdDatabaseFunction implements t52.b {

  public final long rowId;

  public LongIdDatabaseFunction(long rowId) {
    this.rowId = rowId;
  }

  public static t52.b create(long id) {
    return new LongIdDatabaseFunction(id);
  }

  @Override
  public Object apply(Object database) {
    // The argument must be an SQLiteDatabase; anything else fails the cast with
    // ClassCastException.
    return t52.B(this.rowId, (SQLiteDatabase) database);
  }
}
