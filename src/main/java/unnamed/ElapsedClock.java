/*
 * Measures elapsed seconds from SystemClock.elapsedRealtimeNanos, a monotonic counter that keeps
 * running through device sleep.
 */
package unnamed;

import android.os.SystemClock;

public abstract class ElapsedClock {

    public static final double NANOS_PER_SECOND_INV = 1.0 / Math.pow(10.0, 9.0);

    public static double elapsedSeconds(long startNanos) {
        // The scale is 1e-9: 2,000,000,000 ns elapsed gives 2.0.
        return (nowNanos() - startNanos) * NANOS_PER_SECOND_INV;
    }

    public static long nowNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }
}
