/*
 * Binding that passes TuningParams2's default instance to AbstractBinding and implements uh4.
 */
package unnamed;

public final class CachedServiceHandle2 extends AbstractBinding implements uh4 {
    public CachedServiceHandle2(ServiceConfig serviceConfig) {
        super(TuningParams2.getDefaultInstance());
    }
}
