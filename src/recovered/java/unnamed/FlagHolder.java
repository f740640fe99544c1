/*
 * Mutable pair of a flag and a listener; it starts disabled with no listener.
 */
package unnamed;

public final class FlagHolder {
    public boolean enabled;
    public lz4 listener;

    public FlagHolder() {
        this.enabled = false;
        this.listener = null;
    }
}
