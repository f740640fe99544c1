/*
 * ActionHandler that ignores show and dismiss calls and answers every request by running onAllow
 * at once; onDeny is never run.
 */
package unnamed;

import android.app.Activity;

import java.util.List;

public final class ImmediateActionHandler implements ActionHandler {

  @Override
  public void onShow(Activity activity, List items) {}

  @Override
  public void onDismiss(Activity activity, List items) {}

  @Override
  public void onRequest(
      Activity activity, List items, Runnable onAllow, Runnable onDeny) {
    onAllow.run();
  }
}
