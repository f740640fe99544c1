/*
 * Holds the process-wide lock, a PhenotypeStore and a flag supplier built over
 * DefaultFlagSource.INSTANCE. getContext and isReady run PhenotypeChecks on the caller, process,
 * configuration and, for isReady, storage.
 */
package unnamed;

public abstract class PhenotypeContext {

    public static PhenotypeContext getContext() {
        PhenotypeChecks.checkCaller();
        PhenotypeChecks.checkProcess();
        PhenotypeChecks.checkConfigured();
        throw new IllegalStateException("Must call PhenotypeContext.setContext() first");
    }

    public static final Object lock = new Object();
    public static final PhenotypeStore store = new PhenotypeStore();
    public static final Supplier2 flagSupplier = SupplierFactory.create(DefaultFlagSource.INSTANCE);

    public static boolean isReady() {
        PhenotypeChecks.checkConfigured();
        PhenotypeChecks.checkStorage();
        return false;
    }
}
