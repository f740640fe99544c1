/*
 * Adapts the platform predictive-back callback to four function objects. Started and progressed
 * events are wrapped in an RtcEvent before they are passed on. Invoked and cancelled take no
 * argument.
 */
package unnamed;

import android.window.BackEvent;
import android.window.OnBackAnimationCallback;

public final class AnimationCallbackAdapter implements OnBackAnimationCallback {
   public final UnaryFunction $onBackStarted;
   public final UnaryFunction $onBackProgressed;
   public final NullaryFunction $onBackInvoked;
   public final NullaryFunction $onBackCancelled;

   public AnimationCallbackAdapter(UnaryFunction onBackStarted, UnaryFunction onBackProgressed, NullaryFunction onBackInvoked, NullaryFunction onBackCancelled) {
      this.$onBackStarted = onBackStarted;
      this.$onBackProgressed = onBackProgressed;
      this.$onBackInvoked = onBackInvoked;
      this.$onBackCancelled = onBackCancelled;
   }

   public void onBackStarted(BackEvent backEvent) {
      // A null event throws NullPointerException before any handler runs.
      backEvent.getClass();
      this.$onBackStarted.invoke(new RtcEvent(backEvent));
   }

   public void onBackProgressed(BackEvent backEvent) {
      backEvent.getClass();
      this.$onBackProgressed.invoke(new RtcEvent(backEvent));
   }

   /**
    * Whatever the function returns is ignored.
    */
   public void onBackInvoked() {
      this.$onBackInvoked.invoke();
   }

   public void onBackCancelled() {
      this.$onBackCancelled.invoke();
   }
}
