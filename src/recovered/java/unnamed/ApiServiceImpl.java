/*
 * Final class whose constructor ignores its argument and passes gl4.F() to zf4.
 */
package unnamed;

public final class ApiServiceImpl extends zf4 implements uh4
{
    public ApiServiceImpl(jj4 accessMarker)
    {
        super(gl4.F());
    }
}
