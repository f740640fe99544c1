/*
 * Runs a task at most once on demand. The runnable runs it only when nothing is pending and it has
 * not been cancelled, then cancels, which notifies and clears the listeners. All state is read and
 * written under lock.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class ThrottledTask {
   public final Executor executor;
   public final NullaryFunction task;
   public final Object lock;
   public int pendingCount;
   public boolean scheduled;
   public boolean cancelled;
   public final List listeners;
   public final Runnable runnable;

   public ThrottledTask(Executor executor, NullaryFunction task) {
      executor.getClass();
      task.getClass();
      this.executor = executor;
      this.task = task;
      this.lock = new Object();
      this.listeners = new ArrayList();
      this.runnable = () -> {
         runIfIdle(this);
      };
   }

   public static void runIfIdle(ThrottledTask $this) {
      synchronized ($this.lock) {
         $this.scheduled = false;
         if ($this.pendingCount == 0 && !$this.cancelled) {
            $this.task.invoke();
            // cancelAll sets cancelled, so any later run of the runnable skips the task.
            $this.cancelAll();
         }

         TraceName unit = TraceName.INSTANCE;
      }

   }

   public final void cancelAll() {
      synchronized (this.lock) {
         this.cancelled = true;

         // Listeners run while the lock is held, and the list is then emptied so each one is
         // called at most once per cancel.
         for (Object listener : this.listeners) {
            ((NullaryFunction) listener).invoke();
         }

         this.listeners.clear();
         TraceName unit = TraceName.INSTANCE;
      }

   }

   public final boolean isCancelled() {
      synchronized (this.lock) {
         return this.cancelled;
      }
   }
}
