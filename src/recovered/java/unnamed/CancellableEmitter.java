/*
 * Runs a call synchronously for each subscribing observer and lets the observer cancel it through
 * a listener that is handed over before the call starts. n drives the sequence: it registers the
 * listener, executes the call, delivers the response and then signals completion, checking the
 * cancelled flag between steps.
 */
package unnamed;

public final class CancellableEmitter extends id1 {
   public final rf source;

   public CancellableEmitter(rf source) {
      super();
      this.source = source;
   }

   @Override
   public void n(td1 observer) {
      // Each subscription works on its own clone of source.
      rf call = this.source.clone();
      CancellableEmitter.CancellationListener listener = new CancellableEmitter.CancellationListener(call);
      observer.b(listener);
      if (!listener.isCancelled()) {
         boolean terminated = false;
         try {
            b12 response = call.a();
            if (!listener.isCancelled()) {
               observer.c(response);
            }

            if (!listener.isCancelled()) {
               terminated = true;
               observer.a();
            }
         } catch (Throwable t) {
            e90.b(t);
            // Once completion has been signalled, an error can't be sent to the observer, so it
            // goes to r42.p. A failure thrown by onError itself is wrapped together with the
            // original error and passed there too.
            if (terminated) {
               r42.p(t);
            } else if (!listener.isCancelled()) {
               try {
                  observer.onError(t);
               } catch (Throwable inner) {
                  e90.b(inner);
                  r42.p(new zm(t, inner));
               }
            }
         }
      }
   }

   public static final class CancellationListener implements r30 {
      public final rf upstream;
      /**
       * volatile so a cancel made on another thread is seen by the checks in n.
       */
      public volatile boolean cancelled;

      public boolean isCancelled() {
         return this.cancelled;
      }

      @Override
      public void d() {
         this.cancelled = true;
         this.upstream.cancel();
      }

      public CancellationListener(rf upstream) {
         super();
         this.upstream = upstream;
      }
   }
}
