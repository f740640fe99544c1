/*
 * Builds its BaseOptions from Defaults.defaultInstance() and implements the Marker interface.
 */
package unnamed;

public final class DefaultBinding extends BaseOptions implements Marker {

    public DefaultBinding(BindingConfig config) {
        super(Defaults.defaultInstance());
    }
}
