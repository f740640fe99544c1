/*
 * Subclass of fg4, marked as uh4, built on bf3.G(); the pe3 argument goes unused.
 */
package unnamed;

public final class BundleSchemaLite extends fg4 implements uh4 {
    public BundleSchemaLite(pe3 marker) {
        super(bf3.G());
    }
}
