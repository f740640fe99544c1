/*
 * Extends VelocityTracker with velocities for axes other than X and Y. From API 34, the platform's
 * getAxisVelocity serves every axis. Below 34, rotary-encoder events are also fed to a
 * VelocityAccumulator kept per tracker in a synchronized WeakHashMap, so an entry goes away once
 * its tracker is no longer strongly held. Callers add movements, compute velocity, then read it,
 * and each step reaches both the tracker and any accumulator.
 */
package unnamed;

import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class VelocityTrackerHelper {
    /**
     * Keys are trackers and values are their accumulators; an entry exists only after a
     * rotary-encoder event was added below API 34.
     */
    public static Map velocityTrackers = Collections.synchronizedMap(new WeakHashMap());

    public static void addMovement(VelocityTracker tracker, MotionEvent event) {
        tracker.addMovement(event);
        // before API 34 rotary encoder velocity has to be tracked separately
        if (Build.VERSION.SDK_INT < 34 && event.getSource() == InputDevice.SOURCE_ROTARY_ENCODER) {
            // The accumulator is created on this tracker's first rotary event and reused after
            // that.
            if (!velocityTrackers.containsKey(tracker)) {
                velocityTrackers.put(tracker, new VelocityAccumulator());
            }
            ((VelocityAccumulator) velocityTrackers.get(tracker)).addMovement(event);
        }
    }

    public static void computeVelocity(VelocityTracker tracker, int n) {
        // A limit of Float.MAX_VALUE leaves the velocity effectively uncapped.
        computeVelocityWithLimit(tracker, n, Float.MAX_VALUE);
    }

    public static void computeVelocityWithLimit(VelocityTracker tracker, int n, float f) {
        tracker.computeCurrentVelocity(n, f);
        VelocityAccumulator velocityAccumulator = getState(tracker);
        // Trackers without rotary input have no accumulator, so only the platform computation
        // runs.
        if (velocityAccumulator != null) {
            velocityAccumulator.computeVelocity(n, f);
        }
    }

    public static float getVelocity(VelocityTracker tracker, int n) {
        if (Build.VERSION.SDK_INT >= 34) {
            return Api34Velocity.getAxisVelocity(tracker, n);
        }
        // Axes 0 and 1 are MotionEvent.AXIS_X and AXIS_Y, which the tracker handles on every API
        // level.
        if (n == 0) {
            return tracker.getXVelocity();
        }
        if (n == 1) {
            return tracker.getYVelocity();
        }
        VelocityAccumulator velocityAccumulator = getState(tracker);
        if (velocityAccumulator != null) {
            return velocityAccumulator.getVelocity(n);
        }
        // Other axes read 0 until a rotary event has created an accumulator for this tracker.
        return 0.0f;
    }

    public static VelocityAccumulator getState(VelocityTracker tracker) {
        return (VelocityAccumulator) velocityTrackers.get(tracker);
    }

    public static abstract class Api34Velocity {
        public static float getAxisVelocity(VelocityTracker velocityTracker, int n) {
            return velocityTracker.getAxisVelocity(n);
        }
    }
}
