/*
 * HttpException subclass that passes its Response2 argument unchanged to the superclass
 * constructor.
 */
package unnamed;

public final class WrapRule extends HttpException {
    public WrapRule(Response2 exception) {
        super(exception);
    }
}
