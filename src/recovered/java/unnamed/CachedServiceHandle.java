/*
 * Binding that passes TuningParams' default instance to AbstractBinding and implements uh4.
 */
package unnamed;

public final class CachedServiceHandle extends AbstractBinding implements uh4 {
    public CachedServiceHandle(HandleConfig handleConfig) {
        super(TuningParams.getDefaultInstance());
    }
}
