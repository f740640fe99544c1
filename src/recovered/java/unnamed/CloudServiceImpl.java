/*
 * Final class whose constructor ignores its argument and passes hk4.F() to zf4.
 */
package unnamed;

public final class CloudServiceImpl extends zf4 implements uh4
{
    public CloudServiceImpl(jj4 accessMarker)
    {
        super(hk4.F());
    }
}
