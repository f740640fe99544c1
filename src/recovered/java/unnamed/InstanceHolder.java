package unnamed;

/**
 * Holds one SchemaBundle, made once when the class initializes.
 */
public abstract class InstanceHolder {
    public static final SchemaBundle INSTANCE;

    static {
        // Reading the registry makes sure its class is initialized first.
        SchemaRegistry registry = SchemaRegistry.INSTANCE;
        INSTANCE = new SchemaBundle();
    }

    public static SchemaBundle getInstance() {
        return INSTANCE;
    }
}
