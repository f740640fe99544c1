/*
 * Pairs a row id with an EventBatch as a CursorFunction, so that the pair can later be run against
 * a database through CursorUtil.applyToDatabase.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

public final class DatabaseOperation implements CursorUtil.CursorFunction {

    public final long rowId;
    public final EventBatch source;

    public DatabaseOperation(long rowId, EventBatch eventBatch) {
        this.rowId = rowId;
        this.source = eventBatch;
    }

    public static CursorUtil.CursorFunction of(long rowId, EventBatch eventBatch) {
        return new DatabaseOperation(rowId, eventBatch);
    }

    @Override
    public Object apply(Object obj) {
        // The argument is cast to SQLiteDatabase, so any other type throws ClassCastException.
        return CursorUtil.applyToDatabase(this.rowId, this.source, (SQLiteDatabase) obj);
    }
}
