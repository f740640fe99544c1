/*
 * Supplies a tj0 subclass with fixed values and turns a bound IBinder into an IInterface. D()
 * returns the descriptor string that r() also passes to queryLocalInterface, and E() and f()
 * return fixed constants.
 */
package unnamed;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class ClearcutClient extends tj0 {

    // == Constructors ================================================================================================

    public ClearcutClient(Context context, Looper looper, tj options, jk0.a connectCb, jk0.b connectFailedCb) {
        super(context, looper, 40, options, connectCb, connectFailedCb);
    }

    // == Public Methods ==============================================================================================

    @Override
    public final String D() {
        return "com.google.android.gms.clearcut.internal.IClearcutLoggerService";
    }

    @Override
    public final String E() {
        return "com.google.android.gms.clearcut.service.START";
    }

    @Override
    public final int f() {
        return 11925000;
    }

    @Override
    public final IInterface r(IBinder service) {
        // A null binder yields null instead of a wrapper.
        if (service == null) {
            return null;
        }
        // A binder that lives in this process can return its local object for this descriptor; if
        // that object is a d46 it is used directly, otherwise the binder is wrapped in a new l56.
        IInterface localInterface = service.queryLocalInterface("com.google.android.gms.clearcut.internal.IClearcutLoggerService");
        if (localInterface instanceof d46) {
            return (d46) localInterface;
        }
        return new l56(service);
    }
}
