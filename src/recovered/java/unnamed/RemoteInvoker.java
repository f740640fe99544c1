/*
 * Binder interface with one remote call that takes certificate data and options, returns a text
 * recognizer proxy, and can fail with `RemoteException`.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteInvoker extends IInterface {
    NativeTextRecognizerProxy invokeRemote(CertData wrapper, y66 options) throws RemoteException;
}
