/*
 * Four form factors, each carrying a fixed int from 0 to 3 that zza returns.
 */
package unnamed;

public enum FormFactor implements o25 {
    TYPE_UNKNOWN(0),
    TYPE_THIN(1),
    TYPE_THICK(2),
    TYPE_GMV(3);

    public final int value;

    FormFactor(int i) {
        this.value = i;
    }

    @Override
    public final int zza() {
        return this.value;
    }
}
