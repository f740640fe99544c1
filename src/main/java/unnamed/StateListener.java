/*
 * Binder interface with callbacks for the started and stopped transitions.
 */
package unnamed;

import android.os.IInterface;

public interface StateListener extends IInterface {
    void onStarted();
    void onStopped();
}
