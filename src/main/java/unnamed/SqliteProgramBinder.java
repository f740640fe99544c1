/*
 * Forwards each typed value write to the matching bind call on one SQLiteProgram, with the same
 * parameter index, which SQLite counts from 1.
 */
package unnamed;

import android.database.sqlite.SQLiteProgram;

/**
 * Implementation binder for Android SQLite-backed query and update statements.
 */
public class SqliteProgramBinder implements ValueWriter {
    public final SQLiteProgram program;

    public SqliteProgramBinder(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void writeNull(int index) {
        program.bindNull(index);
    }

    @Override
    public void writeLong(int index, long value) {
        program.bindLong(index, value);
    }

    @Override
    public void writeDouble(int index, double value) {
        program.bindDouble(index, value);
    }

    @Override
    public void writeString(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void writeBytes(int index, byte[] value) {
        program.bindBlob(index, value);
    }

    @Override
    public void close() {
        program.close();
    }
}
