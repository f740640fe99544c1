/*
 * Base component whose two BaseComponent constructor arguments are both null.
 */
package unnamed;

public abstract class DefaultBase extends BaseComponent {
    protected DefaultBase() {
        super(null, null);
    }
}
