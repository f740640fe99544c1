package unnamed;

import java.io.Closeable;

// ==================== 值写入接口 ====================

public interface ValueWriter extends Closeable {
    /**
     * Writes a NULL value
     */
    void writeNull(int fieldNumber);

    /**
     * Writes a double value
     */
    void writeDouble(int fieldNumber, double value);

    /**
     * Writes a long value
     */
    void writeLong(int fieldNumber, long value);

    /**
     * Writes a string value
     */
    void writeString(int fieldNumber, String value);

    /**
     * Writes a bytes value
     */
    void writeBytes(int fieldNumber, byte[] value);
}
