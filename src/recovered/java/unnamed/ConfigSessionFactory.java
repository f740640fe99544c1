/*
 * Creates a binding whose superclass receives a fresh SessionDefaults.create() value.
 */
package unnamed;

public final class ConfigSessionFactory extends AbstractBinding implements uh4 {
    public ConfigSessionFactory(SessionConfig sessionConfig) {
        super(SessionDefaults.create());
    }
}
