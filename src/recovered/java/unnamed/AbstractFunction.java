/*
 * Base one-argument function whose toString joins the simple class name and identity hash with
 * "@".
 */
package unnamed;

public abstract class AbstractFunction {
    public abstract Object apply(Object obj);

    @Override
    public String toString() {
        return ObjectStrings.getSimpleClassName(this) + "@" + ObjectStrings.identityHash(this);
    }
}
