/*
 * Holds one PoolCore; the defaults build it on TaskScheduler.DEFAULT with count 5 and five
 * minutes.
 */
package unnamed;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class ExecutorConfig {
   public final PoolCore executor;

   public ExecutorConfig() {
      this(5, 5L, TimeUnit.MINUTES);
   }

   public ExecutorConfig(int count, long duration, TimeUnit unit) {
      this(new PoolCore(TaskScheduler.DEFAULT, count, duration, Objects.requireNonNull(unit)));
   }

   public ExecutorConfig(PoolCore executor) {
      // getClass makes a null executor fail with NullPointerException.
      executor.getClass();
      this.executor = executor;
   }

   public final PoolCore getExecutor() {
      return this.executor;
   }
}
