/*
 * Function object bound to an OnBackPressedDispatcher that recomputes the dispatcher's
 * enabled-callback state each time it is invoked.
 */
package unnamed;

public final class EnabledStateUpdaterB extends BoundMethodReference implements NullaryFunction {
   public EnabledStateUpdaterB(Object receiver) {
      super(0, receiver, OnBackPressedDispatcher.class, "updateEnabledCallbacks", "updateEnabledCallbacks()V", 0);
   }

   public final void invokeUpdateEnabledCallbacks() {
      OnBackPressedDispatcher.access$updateEnabledCallbacks((OnBackPressedDispatcher) this.receiver);
   }

   @Override
   public Object invoke() {
      this.invokeUpdateEnabledCallbacks();
      return TraceName.INSTANCE;
   }
}
