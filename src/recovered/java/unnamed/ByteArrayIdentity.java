/*
 * Returns its argument cast to byte[], so a non-array throws ClassCastException.
 */
package unnamed;

public final class ByteArrayIdentity implements qq2 {
    @Override
    public final Object apply(Object obj) {
        return (byte[]) obj;
    }
}
