/*
 * Receives binder transactions for the descriptor passed to rt4. Each known transaction code
 * unparcels its arguments and forwards them to one callback method.
 */
package unnamed;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public abstract class ClearcutCallbacksStub extends rt4 implements tx5 {
   public ClearcutCallbacksStub() {
      super("com.google.android.gms.clearcut.internal.IClearcutLoggerCallbacks");
   }

   // Dispatches incoming binder transactions to the callback methods
   @Override
   public final boolean W(int code, Parcel data, Parcel reply, int flags) {
      // Codes 1 to 6, 8 and 9 first read a Status through oz4.a. Codes 3 and 5 then read a long, 6
      // a typed m75 array, and 8 and 9 a pz4. Code 7 reads only a DataHolder.
      switch (code) {
         case 1:
            this.s((Status)oz4.a(data, Status.CREATOR));
            break;
         case 2:
            this.A((Status)oz4.a(data, Status.CREATOR));
            break;
         case 3:
            this.k((Status)oz4.a(data, Status.CREATOR), data.readLong());
            break;
         case 4:
            this.O((Status)oz4.a(data, Status.CREATOR));
            break;
         case 5:
            this.R((Status)oz4.a(data, Status.CREATOR), data.readLong());
            break;
         case 6:
            this.l((Status)oz4.a(data, Status.CREATOR), data.createTypedArray(m75.CREATOR));
            break;
         case 7:
            this.p((DataHolder)oz4.a(data, DataHolder.CREATOR));
            break;
         case 8:
            this.D((Status)oz4.a(data, Status.CREATOR), (pz4)oz4.a(data, pz4.CREATOR));
            break;
         case 9:
            this.G((Status)oz4.a(data, Status.CREATOR), (pz4)oz4.a(data, pz4.CREATOR));
            break;
         // Any other code returns false; every dispatched code returns true.
         default:
            return false;
      }

      return true;
   }
}
