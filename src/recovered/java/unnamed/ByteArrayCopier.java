/*
 * Returns a new array of length bytes from fromIndex; bad bounds throw from the allocation or
 * System.arraycopy.
 */
package unnamed;

/**
 * 使用 {@link System#arraycopy} 复制字节数组区间的实现。
 */
public final class ByteArrayCopier implements ByteRangeCopier {
    @Override
    public byte[] copyRange(byte[] source, int fromIndex, int length) {
        byte[] result = new byte[length];
        System.arraycopy(source, fromIndex, result, 0, length);
        return result;
    }
}
