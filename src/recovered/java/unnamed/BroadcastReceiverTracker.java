/*
 * Tracker base that listens for broadcasts only while active: onActive registers the shared
 * receiver with the subclass's intent filter, onInactive unregisters it, and each received intent
 * goes to onBroadcast.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class BroadcastReceiverTracker extends StateTracker {
  public final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // getClass on each argument throws NullPointerException when that argument is null.
      context.getClass();
      intent.getClass();
      BroadcastReceiverTracker.this.onBroadcast(intent);
    }
  };

  public BroadcastReceiverTracker(
      Context context,
      TaskExecutor taskExecutor) {
    super(context, taskExecutor);
    context.getClass();
    taskExecutor.getClass();
  }

  @Override
  public void onActive() {
    Logger3 logger3 = Logger3.getInstance();
    logger3.log(TrackerTags.tag(), getClass().getSimpleName().concat(": registering receiver"));
    getAppContext().registerReceiver(this.receiver, createIntentFilter());
  }

  /**
   * Must follow a matching onActive, since unregisterReceiver throws IllegalArgumentException for
   * a receiver that is not registered.
   */
  @Override
  public void onInactive() {
    Logger3 logger3 = Logger3.getInstance();
    logger3.log(TrackerTags.tag(), getClass().getSimpleName().concat(": unregistering receiver"));
    getAppContext().unregisterReceiver(this.receiver);
  }

  public abstract IntentFilter createIntentFilter();

  public abstract void onBroadcast(Intent intent);
}
