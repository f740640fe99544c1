/*
 * Converts a binder into a RemoteInvoker for the text-recognizer creator service.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public abstract class NativeCreatorStub extends BaseStub implements RemoteInvoker {
	public static RemoteInvoker asInterface(IBinder iBinder) {
		if(iBinder == null) {
			return null;
		}
		// A same-process implementation registered under the descriptor is returned as is; any
		// other binder is wrapped in a proxy that makes calls across processes.
		IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.vision.text.internal.client.INativeTextRecognizerCreator");
		if(queryLocalInterface instanceof RemoteInvoker) {
			return (RemoteInvoker) queryLocalInterface;
		}
		return new NativeTextRecognizerCreatorProxy(iBinder);
	}
}
