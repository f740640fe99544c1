/*
 * Byte holder whose getBytes returns the result of computeBytes, kept only through a weak
 * reference, so it is recomputed after garbage collection clears it.
 */
package unnamed;

import java.lang.ref.WeakReference;

public abstract class LazyByteArray extends ByteArrayHolder {
    public static final WeakReference EMPTY_REF = new WeakReference(null);
    public WeakReference cachedBytes = EMPTY_REF;

    public LazyByteArray(byte[] bytes) {
        super(bytes);
    }

    public abstract byte[] computeBytes();

    @Override
    public final byte[] getBytes() {
        byte[] bytes;
        // Locking on the instance makes concurrent callers share one computation; a null result is
        // stored as null and recomputed on the next call.
        synchronized (this) {
            bytes = (byte[]) cachedBytes.get();
            if (bytes == null) {
                bytes = computeBytes();
                cachedBytes = new WeakReference(bytes);
            }
        }
        return bytes;
    }

}
