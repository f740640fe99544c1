/*
 * Routes system back gestures and back presses to a list of callbacks, where the newest enabled
 * callback handles each event and fallbackAction runs when none is enabled. Callbacks join the
 * list through addCancellableCallback, or through addCallback, which ties membership to a
 * lifecycle's started state. Changes to the list end in updateEnabledCallbacks, which caches
 * whether any callback is enabled, notifies onEnabledChanged and, on API 33 and up, registers or
 * unregisters the platform callback. A gesture flows as started, progressed, then invoked or
 * cancelled, and currentCallback remembers which callback got the start.
 */
package unnamed;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class OnBackPressedDispatcher {
   /**
    * Run by invokeCurrentCallback only when no enabled callback exists; may be null.
    */
   public final Runnable fallbackAction;
   /**
    * Called with the new value only when hasEnabledCallbacks flips; may be null.
    */
   public final StateConsumer onEnabledChanged;
   /**
    * Stays null below API 33, which makes updateBackInvokedRegistration do nothing.
    */
   public OnBackInvokedCallback onBackInvokedCallback;
   public OnBackInvokedDispatcher onBackInvokedDispatcher;
   /**
    * Tracks platform registration, so register and unregister are each issued only on a change of
    * state.
    */
   public boolean isRegistered;
   /**
    * Ordered oldest first; every search walks it from the end so that the newest enabled callback
    * wins.
    */
   public final DequeList onBackPressedCallbacks;
   public boolean hasEnabledCallbacks;
   /**
    * Set by dispatchBackStarted and cleared by invoke, by cancel or by removal of that callback,
    * so a callback removed mid-gesture can still receive onInit.
    */
   public ListenerHost currentCallback;

   public OnBackPressedDispatcher(Runnable fallbackAction, StateConsumer onEnabledChanged) {
      this.fallbackAction = fallbackAction;
      this.onEnabledChanged = onEnabledChanged;
      this.onBackPressedCallbacks = new DequeList();
      // API 34 and up gets a callback that forwards all four gesture phases; API 33 gets one that
      // handles only the final invoke, through invokeCurrentCallback.
      if (Build.VERSION.SDK_INT >= 33) {
         final class BackStartedCallback extends LambdaBase implements UnaryFunction {
            public BackStartedCallback() {
               super(1);
            }

            public final void handle(RtcEvent backEvent) {
               backEvent.getClass();
               access$dispatchBackStarted(OnBackPressedDispatcher.this, backEvent);
            }

            @Override
            public Object invoke(Object backEvent) {
               handle((RtcEvent) backEvent);
               return TraceName.INSTANCE;
            }
         }
         final class BackProgressCallback extends LambdaBase implements UnaryFunction {
            public BackProgressCallback() {
               super(1);
            }

            public final void handle(RtcEvent backEvent) {
               backEvent.getClass();
               access$dispatchBackProgressed(OnBackPressedDispatcher.this, backEvent);
            }

            @Override
            public Object invoke(Object backEvent) {
               handle((RtcEvent) backEvent);
               return TraceName.INSTANCE;
            }
         }
         final class InvokeCallback extends LambdaBase implements NullaryFunction {
            public InvokeCallback() {
               super(0);
            }

            public final void handle() {
               OnBackPressedDispatcher.this.invokeCurrentCallback();
            }

            @Override
            public Object invoke() {
               handle();
               return TraceName.INSTANCE;
            }
         }
         final class CancelCallback extends LambdaBase implements NullaryFunction {
            public CancelCallback() {
               super(0);
            }

            public final void handle() {
               access$cancelCurrentCallback(OnBackPressedDispatcher.this);
            }

            @Override
            public Object invoke() {
               handle();
               return TraceName.INSTANCE;
            }
         }
         final class FallbackInvokeCallback extends LambdaBase implements NullaryFunction {
            public FallbackInvokeCallback() {
               super(0);
            }

            public final void handle() {
               OnBackPressedDispatcher.this.invokeCurrentCallback();
            }

            @Override
            public Object invoke() {
               handle();
               return TraceName.INSTANCE;
            }
         }
         this.onBackInvokedCallback = Build.VERSION.SDK_INT >= 34 ? BackAnimationRegistrar.INSTANCE.createAnimationCallback(new BackStartedCallback(), new BackProgressCallback(), new InvokeCallback(), new CancelCallback()) : BackCallbackRegistrar.INSTANCE.createCallback(new FallbackInvokeCallback());
      }

   }

   public OnBackPressedDispatcher(Runnable fallbackAction) {
      this(fallbackAction, (StateConsumer) null);
   }

   /**
    * A null owner or callback throws NullPointerException. Nothing happens if the lifecycle is
    * already destroyed. Otherwise the callback is not added to the list here; the
    * LifecycleCallbackHandle adds it on ON_START and cancels that on ON_STOP.
    */
   public final void addCallback(ViewTagValue owner, ListenerHost callback) {
      owner.getClass();
      callback.getClass();
      androidx.lifecycle.f lifecycle = owner.getLifecycle();
      if (lifecycle.b() != androidx.lifecycle.f.b.DESTROYED) {
         callback.addListener(new LifecycleCallbackHandle(lifecycle, callback));
         this.updateEnabledCallbacks();
         // Stored on the callback as its parent hook; CancellableCallback.cancel invokes this hook
         // and then clears it.
         callback.setParent(new EnabledStateUpdater(this));
      }

   }

   public final Cancellable addCancellableCallback(ListenerHost callback) {
      callback.getClass();
      // Appended last, so while enabled it outranks every callback added earlier.
      this.onBackPressedCallbacks.add(callback);
      CancellableCallback cancellable = new CancellableCallback(callback);
      // The handle is attached to the callback as a listener, and cancel detaches it again.
      callback.addListener(cancellable);
      // Recomputed after the add so that onEnabledChanged and the platform registration reflect
      // the new callback before the caller gets the handle.
      this.updateEnabledCallbacks();
      callback.setParent(new EnabledStateUpdaterB(this));
      return cancellable;
   }

   public final void setOnBackInvokedDispatcher(OnBackInvokedDispatcher invoker) {
      invoker.getClass();
      this.onBackInvokedDispatcher = invoker;
      // Applies the cached state at once, so a dispatcher supplied after callbacks became enabled
      // is registered immediately; below API 33 the platform callback is null and nothing happens.
      this.updateBackInvokedRegistration(this.hasEnabledCallbacks);
   }

   /**
    * Sends onInit to the newest enabled callback, found by a fresh search rather than read from
    * currentCallback, and ends the gesture by clearing currentCallback.
    */
   public final void cancelCurrentCallback() {
      List callbacks = this.onBackPressedCallbacks;
      ListIterator iterator = callbacks.listIterator(callbacks.size());
      Object candidate;
      do {
         // Walks backward; candidate is set to null once the start of the list is reached without
         // finding an enabled callback.
         if (!iterator.hasPrevious()) {
            candidate = null;
            break;
         }

         candidate = iterator.previous();
      } while (!((ListenerHost) candidate).isEnabled());

      ListenerHost callback = (ListenerHost) candidate;
      this.currentCallback = null;
      if (callback != null) {
         callback.onInit();
      }
   }

   /**
    * Example: with callbacks [A enabled, B disabled], B is skipped and A runs; with no enabled
    * callback at all, fallbackAction runs if it is set.
    */
   public final void invokeCurrentCallback() {
      List callbacks = this.onBackPressedCallbacks;
      ListIterator iterator = callbacks.listIterator(callbacks.size());
      Object candidate;
      do {
         if (!iterator.hasPrevious()) {
            candidate = null;
            break;
         }

         candidate = iterator.previous();
      } while (!((ListenerHost) candidate).isEnabled());

      ListenerHost callback = (ListenerHost) candidate;
      // Cleared before dispatch, which ends the gesture whether or not a callback was found.
      this.currentCallback = null;
      if (callback != null) {
         callback.run();
      } else {
         Runnable fallback = this.fallbackAction;
         if (fallback != null) {
            fallback.run();
         }
      }
   }

   /**
    * Forwards gesture progress to the newest enabled callback without touching currentCallback;
    * nothing happens if no callback is enabled.
    */
   public final void dispatchBackProgressed(RtcEvent backEvent) {
      List callbacks = this.onBackPressedCallbacks;
      ListIterator iterator = callbacks.listIterator(callbacks.size());
      Object candidate;
      do {
         if (!iterator.hasPrevious()) {
            candidate = null;
            break;
         }

         candidate = iterator.previous();
      } while (!((ListenerHost) candidate).isEnabled());

      ListenerHost callback = (ListenerHost) candidate;
      if (callback != null) {
         callback.onReceive(backEvent);
      }
   }

   public final void dispatchBackStarted(RtcEvent backEvent) {
      List callbacks = this.onBackPressedCallbacks;
      ListIterator iterator = callbacks.listIterator(callbacks.size());
      Object candidate;
      do {
         if (!iterator.hasPrevious()) {
            candidate = null;
            break;
         }

         candidate = iterator.previous();
      } while (!((ListenerHost) candidate).isEnabled());

      ListenerHost callback = (ListenerHost) candidate;
      // Recorded even when null, so a later cancel of a removed callback can tell whether it was
      // the gesture target.
      this.currentCallback = callback;
      if (callback != null) {
         callback.onSend(backEvent);
      }
   }

   /**
    * Example: a list in which only the last callback is enabled still gives true, since the loop
    * stops at the first enabled one; an empty list gives false. The listener and the registration
    * are touched only when the value changed.
    */
   public final void updateEnabledCallbacks() {
      boolean previousState = this.hasEnabledCallbacks;
      boolean hasEnabled = false;
      if (!this.onBackPressedCallbacks.isEmpty()) {
         Iterator iterator = this.onBackPressedCallbacks.iterator();

         while (iterator.hasNext()) {
            ListenerHost callback = (ListenerHost) iterator.next();
            if (callback.isEnabled()) {
               hasEnabled = true;
               break;
            }
         }
      }

      this.hasEnabledCallbacks = hasEnabled;
      if (hasEnabled != previousState) {
         StateConsumer listener = this.onEnabledChanged;
         if (listener != null) {
            listener.accept(this.hasEnabledCallbacks);
         }

         // The platform callback exists only from API 33, which matches the check in the
         // constructor.
         if (Build.VERSION.SDK_INT >= 33) {
            this.updateBackInvokedRegistration(this.hasEnabledCallbacks);
         }
      }

   }

   public final void updateBackInvokedRegistration(boolean shouldBeRegistered) {
      OnBackInvokedDispatcher dispatcher = this.onBackInvokedDispatcher;
      OnBackInvokedCallback callback = this.onBackInvokedCallback;
      // Both the dispatcher and the platform callback must be present; until
      // setOnBackInvokedDispatcher is called nothing is registered.
      if (dispatcher != null && callback != null) {
         if (shouldBeRegistered && !this.isRegistered) {
            BackCallbackRegistrar.INSTANCE.registerCallback(dispatcher, 0, callback);
            this.isRegistered = true;
         } else if (!shouldBeRegistered && this.isRegistered) {
            BackCallbackRegistrar.INSTANCE.unregisterCallback(dispatcher, callback);
            this.isRegistered = false;
         }
      }

   }

   /**
    * Static bridges that give the nested and local classes access to the dispatcher's members.
    */
   public static final void access$cancelCurrentCallback(OnBackPressedDispatcher $this) {
      $this.cancelCurrentCallback();
   }

   public static final ListenerHost access$getCurrentCallback$p(OnBackPressedDispatcher $this) {
      return $this.currentCallback;
   }

   public static final void access$setCurrentCallback$p(OnBackPressedDispatcher $this, ListenerHost callback) {
      $this.currentCallback = callback;
   }

   public static final void access$dispatchBackStarted(OnBackPressedDispatcher $this, RtcEvent backEvent) {
      $this.dispatchBackStarted(backEvent);
   }

   public static final void access$dispatchBackProgressed(OnBackPressedDispatcher $this, RtcEvent backEvent) {
      $this.dispatchBackProgressed(backEvent);
   }

   public static final void access$updateEnabledCallbacks(OnBackPressedDispatcher $this) {
      $this.updateEnabledCallbacks();
   }

   public static final DequeList access$getOnBackPressedCallbacks$p(OnBackPressedDispatcher $this) {
      return $this.onBackPressedCallbacks;
   }

   public static final class BackAnimationRegistrar {
      public static final BackAnimationRegistrar INSTANCE = new BackAnimationRegistrar();

      /**
       * Throws NullPointerException if any function is null; the adapter forwards each gesture
       * phase to its matching function.
       */
      public final OnBackInvokedCallback createAnimationCallback(UnaryFunction onBackStarted, UnaryFunction onBackProgressed, NullaryFunction onBackInvoked, NullaryFunction onBackCancelled) {
         onBackStarted.getClass();
         onBackProgressed.getClass();
         onBackInvoked.getClass();
         onBackCancelled.getClass();
         return new AnimationCallbackAdapter(onBackStarted, onBackProgressed, onBackInvoked, onBackCancelled);
      }
   }

   public static final class BackCallbackRegistrar {
      public static final BackCallbackRegistrar INSTANCE = new BackCallbackRegistrar();

      public static void invokeCallback(NullaryFunction onBackInvoked) {
         onBackInvoked.getClass();
         onBackInvoked.invoke();
      }

      /**
       * Arguments are typed as Object and cast to the platform types inside; a null argument
       * throws NullPointerException.
       */
      public final void registerCallback(Object dispatcher, int priority, Object callback) {
         dispatcher.getClass();
         callback.getClass();
         ((OnBackInvokedDispatcher) dispatcher).registerOnBackInvokedCallback(priority, (OnBackInvokedCallback) callback);
      }

      public final void unregisterCallback(Object dispatcher, Object callback) {
         dispatcher.getClass();
         callback.getClass();
         ((OnBackInvokedDispatcher) dispatcher).unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
      }

      /**
       * Returns a platform callback whose only action is to call onBackInvoked.
       */
      public final OnBackInvokedCallback createCallback(NullaryFunction onBackInvoked) {
         onBackInvoked.getClass();
         return () -> invokeCallback(onBackInvoked);
      }
   }

   /**
    * Handle returned by addCancellableCallback that undoes that add.
    */
   public final class CancellableCallback implements Cancellable {
      public final ListenerHost listener;

      public CancellableCallback(ListenerHost listener) {
         listener.getClass();
         this.listener = listener;
      }

      /**
       * The callback leaves the list first, so the parent hook's recompute of enabled state no
       * longer counts it. If it was the gesture target it gets onInit and currentCallback is
       * cleared. The parent is cleared last, which drops the stored hook to this dispatcher.
       */
      @Override
      public void cancel() {
         access$getOnBackPressedCallbacks$p(OnBackPressedDispatcher.this).remove(this.listener);
         if (ObjectUtils2.areEqual(access$getCurrentCallback$p(OnBackPressedDispatcher.this), this.listener)) {
            this.listener.onInit();
            access$setCurrentCallback$p(OnBackPressedDispatcher.this, null);
         }

         this.listener.removeListener(this);
         NullaryFunction parentCallback = this.listener.getParent();
         if (parentCallback != null) {
            parentCallback.invoke();
         }

         this.listener.setParent((NullaryFunction) null);
      }
   }

   /**
    * Links one callback to a lifecycle: it is added to the dispatcher while started, removed while
    * stopped and detached entirely on destroy.
    */
   public final class LifecycleCallbackHandle implements androidx.lifecycle.h, Cancellable {
      public final androidx.lifecycle.f lifecycle;
      public final ListenerHost listener;
      public Cancellable cancellable;

      public LifecycleCallbackHandle(androidx.lifecycle.f lifecycle, ListenerHost listener) {
         lifecycle.getClass();
         listener.getClass();
         this.lifecycle = lifecycle;
         this.listener = listener;
         // Registers itself as an observer inside the constructor, so lifecycle events reach it
         // from the moment it is built.
         this.lifecycle.a(this);
      }

      @Override
      public void c(ViewTagValue source, androidx.lifecycle.f.a event) {
         source.getClass();
         event.getClass();
         // Each ON_START creates a fresh handle; ON_STOP cancels it but leaves the field set until
         // the next ON_START replaces it or cancel nulls it.
         if (event == androidx.lifecycle.f.a.ON_START) {
            OnBackPressedDispatcher dispatcher = OnBackPressedDispatcher.this;
            ListenerHost callback = this.listener;
            this.cancellable = dispatcher.addCancellableCallback(callback);
         } else if (event == androidx.lifecycle.f.a.ON_STOP) {
            Cancellable current = this.cancellable;
            if (current != null) {
               current.cancel();
            }
         } else if (event == androidx.lifecycle.f.a.ON_DESTROY) {
            this.cancel();
         }

      }

      @Override
      public void cancel() {
         // Stops observing the lifecycle, detaches from the callback and cancels any live
         // dispatcher handle; nulling the field afterwards keeps a later cancel from repeating
         // that last step.
         this.lifecycle.c(this);
         this.listener.removeListener(this);
         Cancellable current = this.cancellable;
         if (current != null) {
            current.cancel();
         }

         this.cancellable = null;
      }
   }
}
