/*
 * Runs e02.d() either at once on the caller's thread or later on the main looper. The synchronized
 * flag sends re-entrant calls to the queue.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class DispatchGuard {
    public final Handler handler = new Handler(Looper.getMainLooper(), new MessageHandler());
    /**
     * True only while d() is running inline; read and written under the instance lock.
     */
    public boolean dispatching;

    /**
     * A call made while d() is already running inline, or with the flag set, posts message 1 to
     * the main looper. If d() throws, dispatching stays true, and every later call posts.
     */
    public synchronized void dispatch(e02 resource, boolean isAlreadyDispatchedToMainThread) {
        if (dispatching || isAlreadyDispatchedToMainThread) {
            handler.obtainMessage(1, resource).sendToTarget();
        } else {
            dispatching = true;
            resource.d();
            dispatching = false;
        }
    }

    /**
     * Consumes only message code 1 by running d() on its e02 object. Other codes return false and
     * go to the Handler's own handleMessage.
     */
    public static final class MessageHandler implements android.os.Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what != 1) {
                return false;
            }
            ((e02) message.obj).d();
            return true;
        }
    }
}
