/*
 * Constructs its zf4 base from qq3.F(); the kq3 argument is not used.
 */
package unnamed;

public final class SubmessageHolderB extends zf4 implements uh4
{
    public SubmessageHolderB(kq3 marker)
    {
        super(qq3.F());
    }
}
