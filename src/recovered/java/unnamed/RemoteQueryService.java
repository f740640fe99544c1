/*
 * Binder interface that queries one item or fetches all items for a certificate and progress
 * record; disconnect and release end the session, and only release declares no RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteQueryService extends IInterface {
    QueryResult queryItem(CertData cert, ProgressRecord record) throws RemoteException;

    ResultItem[] fetchAll(CertData cert, ProgressRecord record) throws RemoteException;

    void disconnect() throws RemoteException;

    void release();
}
