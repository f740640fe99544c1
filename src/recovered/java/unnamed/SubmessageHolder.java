/*
 * Constructs its zf4 base from po3.F(); the jo3 argument is not used.
 */
package unnamed;

public final class SubmessageHolder extends zf4 implements uh4
{
    public SubmessageHolder(jo3 marker)
    {
        super(po3.F());
    }
}
