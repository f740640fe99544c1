/*
 * Constructs the message around the value returned by vd3.F().
 */
package unnamed;

public final class DefaultsMessage extends zf4 implements uh4 {
    public DefaultsMessage(od3 builder) {
        super(vd3.F());
    }
}
