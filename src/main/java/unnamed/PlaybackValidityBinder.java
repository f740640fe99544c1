/*
 * Carries a caller's "still wanted?" answer across processes. The binder wraps a BooleanSupplier
 * and answers one transaction code with 1 or 0. isValid asks a binder for that answer, reading the
 * supplier directly when the binder is local and transacting otherwise.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.function.BooleanSupplier;

/**
 * Sent with a speak request to the isolated TTS process, which asks it whether the caller still
 * wants the playback. A missing binder counts as valid, a dead one as invalid.
 */
public class PlaybackValidityBinder extends Binder {
    /**
     * Any other code falls through to Binder's default handling.
     */
    private static final int TRANSACTION_IS_VALID = IBinder.FIRST_CALL_TRANSACTION;

    private final BooleanSupplier validity;

    public PlaybackValidityBinder(BooleanSupplier validity) {
        this.validity = validity;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != TRANSACTION_IS_VALID) {
            return super.onTransact(code, data, reply, flags);
        }
        if (reply != null) {
            reply.writeInt(validity == null || validity.getAsBoolean() ? 1 : 0);
        }
        return true;
    }

    public static boolean isValid(IBinder binder) {
        if (binder == null) {
            return true;
        }
        // Same-process case: the supplier is read directly, with no parcels.
        if (binder instanceof PlaybackValidityBinder) {
            BooleanSupplier supplier = ((PlaybackValidityBinder) binder).validity;
            return supplier == null || supplier.getAsBoolean();
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Valid only if transact returns true and the reply holds 1; a RemoteException or
            // RuntimeException on this path yields false.
            return binder.transact(TRANSACTION_IS_VALID, data, reply, 0) && reply.readInt() == 1;
        } catch (RemoteException | RuntimeException e) {
            return false;
        } finally {
            // Both parcels are recycled whether transact returns or throws.
            reply.recycle();
            data.recycle();
        }
    }
}
