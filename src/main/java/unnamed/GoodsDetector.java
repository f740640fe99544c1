/*
 * Runs an object-detection model on captured frames and keeps, per region, the latest set of
 * confidently detected goods names, which the getters return as copies. A submission passes
 * tryAcquire, which admits one request at a time and at most one per interval. pickRegion then
 * alternates between the main and secondary region, and a copy of the frame is analysed on a
 * background executor. Results are stored under lock with the frame time. A generation counter,
 * bumped by setConfig and reset, makes work started under an older configuration drop its results.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.ArraySet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GoodsDetector {

   private static final String TAG = "GoodsDetector";
   public final Context appContext;

    /**
     * Minimum gap between admitted requests, measured from lastDetectTimeMs in tryAcquire.
     */
    private static final long DETECTION_INTERVAL_MS = 1500L;

   private static final long LOG_THROTTLE_MS = 5000L;

   /**
    * Boxes scoring below this are ignored: 0.92 is dropped, 0.93 is kept.
    */
   private static final float CONFIDENCE_THRESHOLD = 0.93F;

   /**
    * Subtracted before rounding each letterbox pad, so an exact half such as 2.5 becomes
    * round(2.4) = 2 rather than 3.
    */
   private static final float REGION_BOUNDARY_EPSILON_PX = 0.1F;

   public static volatile GoodsDetector instance = null;

    public volatile LanguageProfile config;

    /**
     * Latest names for the main region, which pickRegion labels with the empty type; guarded by
     * lock.
     */
    public final ArraySet<String> activeGoods = new ArraySet<>();

    /**
     * Latest names for the secondary region, labelled "enemy"; guarded by lock.
     */
    public final ArraySet<String> pairGoods = new ArraySet<>();

    /**
     * Always the later of primaryResultTime and pairResultTime, recomputed whenever a result is
     * stored.
     */
    public volatile long secondaryResultTime = 0L;
    public volatile long primaryResultTime = 0L;
    public volatile long pairResultTime = 0L;
    /**
     * Captured at submission and compared before and after inference; any mismatch discards the
     * result.
     */
    public volatile long generation = 0L;

    // 加锁对象
    public final Object lock = new Object();

    /**
     * Set by tryAcquire and cleared on every exit path of a submission: skipped, failed, or
     * finished on the worker.
     */
    public final AtomicBoolean inFlight = new AtomicBoolean(false);

    public volatile DeltaConfig.ModelConfig cachedSettings;

    public volatile long lastDetectTimeMs = 0L;

    public volatile long lastSkipLogMs = 0L;

   /**
    * Region type the next pickRegion call prefers; the empty string selects the main region, and
    * clearResults restores it.
    */
   public String lastType = "";

   public GoodsDetector(final Context context) {
      this.appContext = context.getApplicationContext();
   }

   public static GoodsDetector getInstance() {
      if (instance != null) {
         return instance;
      } else {
         Diagnostics.report("GoodsDetector has not been initialized. Call initialize() first.");
         return null;
      }
   }

    /**
     * The volatile fast path skips the lock once created, and the check inside the lock keeps two
     * racing threads from each creating one. Later calls with another context are ignored.
     */
    public static void initialize(final Context context) {
        if (instance != null) {
            return;
        }
        synchronized (GoodsDetector.class) {
            if (instance == null) {
                instance = new GoodsDetector(context);
            }
        }
    }

    /**
     * Applies a new configuration and invalidates cached model settings and results.
     */
    public void setConfig(LanguageProfile config) {
        // Shares the monitor with getSettings and tryAcquire, so a settings rebuild cannot
        // interleave with the switch. Zeroing lastDetectTimeMs lets the next submission pass the
        // interval check.
        synchronized (this) {
            this.config = config;
            this.cachedSettings = null;
            this.generation++;
            this.lastDetectTimeMs = 0L;
            this.lastSkipLogMs = 0L;
        }
        clearResults();
    }

   /**
    * With lastType empty it picks "" if the main region exists, else "enemy"; otherwise it picks
    * "enemy" if the secondary region exists, else "". It then stores the opposite type, so with
    * both regions present successive calls return "", "enemy", "". The chosen region can still be
    * null, which the caller checks.
    */
   public final String pickRegion(final RegionConfig mainRegion, final RegionConfig secondaryRegion) {
      String regionType;
      synchronized (this) {
         if ("".equals(this.lastType)) {
            regionType = mainRegion != null ? "" : "enemy";
         } else {
            regionType = secondaryRegion != null ? "enemy" : "";
         }

         this.lastType = "".equals(regionType) ? "enemy" : "";
      }

      return regionType;
   }

   /**
    * Takes lock for the result sets and times and the instance monitor for lastType, matching what
    * their other users hold.
    */
   public void clearResults() {
      synchronized (this.lock) {
         this.activeGoods.clear();
         this.pairGoods.clear();
         this.secondaryResultTime = 0L;
         this.primaryResultTime = 0L;
            this.pairResultTime = 0L;
      }

      synchronized (this) {
         this.lastType = "";
      }
   }

    /**
     * Replaces the stored set for regionType with the names of boxes that pass the threshold and
     * fall in selectedRegion. A stale generation, a null model result or no qualifying box stores
     * nothing, so the previous result stays.
     */
    public final void detectGoods(final Bitmap bitmap, final long resultTime, final String regionType, final long targetGeneration, final RegionConfig selectedRegion) {
        if (!(bitmap == null || bitmap.isRecycled()) && isCurrentGeneration(targetGeneration) && this.appContext != null) {
            final DeltaConfig.ModelConfig settings = this.getSettings();
            if (settings == null) {
                return;
            }
            final DetectionResult result = ObjectDetector.detect(this.appContext, bitmap, settings.fileName, settings.dirName, settings.width, settings.height);
            // Checked again because setConfig or reset may have run during the model call.
            if (result == null || !isCurrentGeneration(targetGeneration)) {
                return;
            }
            if (result.detections.isEmpty()) {
                AppLogger.info(TAG, "goods detect empty: type=" + regionType);
                return;
            }
            final ArraySet<String> detectedGoods = new ArraySet<>();
            for (final DetectionBox box : result.detections) {
                if (box.score < CONFIDENCE_THRESHOLD) {
                    continue;
                }
                if (!matchRegion(box, bitmap, settings, selectedRegion)) {
                    continue;
                }
                // A set keeps one entry per name however many boxes share a class; an out-of-range
                // class id becomes "unknown".
                detectedGoods.add(this.nameFor(box.classId, settings.classNames));
            }
            if (detectedGoods.isEmpty()) {
                return;
            }
            AppLogger.info(TAG, "goods detected: type=" + regionType + ", goods=" + detectedGoods + ", rawCount=" + result.detections.size());
            synchronized (this.lock) {
                // The empty type writes the primary set and time; any other type writes the pair
                // set and time.
                if ("".equals(regionType)) {
                    this.activeGoods.clear();
                    this.activeGoods.addAll(detectedGoods);
                    this.primaryResultTime = resultTime;
                } else {
                    this.pairGoods.clear();
                    this.pairGoods.addAll(detectedGoods);
                    this.pairResultTime = resultTime;
                }
                this.secondaryResultTime = Math.max(this.primaryResultTime, this.pairResultTime);
            }
        } else if (bitmap != null && !bitmap.isRecycled() && isCurrentGeneration(targetGeneration)) {
            Diagnostics.report("GoodsDetector not initialized. Call initialize() first.");
        }
    }

    /**
     * True when no region is configured; false when any input is missing or has a non-positive
     * size.
     */
    public static boolean matchRegion(final DetectionBox box, final Bitmap bitmap, final DeltaConfig.ModelConfig settings, final RegionConfig regionConfig) {
        if (regionConfig == null) {
            return true;
        }
        if (box == null || bitmap == null || bitmap.isRecycled() || settings == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0 || settings.width <= 0 || settings.height <= 0) {
            return false;
        }
        // Map the box from letterboxed model coordinates back to bitmap coordinates.
        final float scale = Math.min((float) settings.width / (float) bitmap.getWidth(), (float) settings.height / (float) bitmap.getHeight());
        final int scaledWidth = Math.max(1, Math.round((float) bitmap.getWidth() * scale));
        final int scaledHeight = Math.max(1, Math.round((float) bitmap.getHeight() * scale));
        final float padX = Math.round((settings.width - scaledWidth) / 2f - REGION_BOUNDARY_EPSILON_PX);
        final float padY = Math.round((settings.height - scaledHeight) / 2f - REGION_BOUNDARY_EPSILON_PX);
        return regionConfig.contains(bitmap, (box.centerX - padX) / scale, (box.centerY - padY) / scale);
    }

    /**
     * Accepts null and already recycled bitmaps so every cleanup path can call it unconditionally.
     */
    public static void recycleBitmap(final Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static String messageOf(final Throwable throwable) {
        return throwable == null || throwable.getMessage() == null ? "unknown" : throwable.getMessage();
    }

    /**
     * Submit one detection request without blocking the caller on inference.
     */
   public void submitDetect(final Bitmap bitmap, final RegionConfig mainRegion, final RegionConfig secondaryRegion) {
      // Always passes true, so the busy check runs here and again on the worker.
      this.submitPairDetect(bitmap, mainRegion, secondaryRegion, true);
   }

    /**
     * The caller keeps its bitmap; only an ARGB_8888 copy goes to the executor. inFlight stays set
     * until the worker recycles that copy or an early exit clears it.
     */
    public final void submitPairDetect(final Bitmap bitmap, final RegionConfig mainRegion, final RegionConfig secondaryRegion, final boolean runOnWorker) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        final long now = SystemClock.elapsedRealtime();
        if (runOnWorker && isQnnBusy(now, "submit")) {
            return;
        }
        if (!tryAcquire(now)) {
            return;
        }
        final long targetGeneration = this.generation;
        final String type = this.pickRegion(mainRegion, secondaryRegion);
        final RegionConfig region = "".equals(type) ? mainRegion : secondaryRegion;
        if (region == null) {
            // Every early return must clear the flag, or tryAcquire would refuse all later
            // submissions.
            inFlight.set(false);
            AppLogger.warning(TAG, "goods pair detect skipped: no region for type=" + type);
            return;
        }
        Bitmap job = null;
        try {
            job = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            if (job == null || job.isRecycled()) {
                AppLogger.warning(TAG, "goods pair detect skipped: frame copy failed type=" + type);
                recycleBitmap(job);
                inFlight.set(false);
                return;
            }
            final Bitmap task = job;
            AppExecutors.background.execute(() -> this.runAsync(runOnWorker, task, now, type, targetGeneration, region));
        } catch (final Throwable e) {
            try {
                AppLogger.warning(TAG, "submit pair goods detection failed: type=" + type + ", " + messageOf(e));
            } finally {
                recycleBitmap(job);
                inFlight.set(false);
            }
        }
    }

    public final void runAsync(final boolean checkQnnBeforeDetect, final Bitmap bitmap, final long now, final String type,
                final long targetGeneration, final RegionConfig region) {
        try {
            // Rechecked because the coordinator may have become busy while the job waited in the
            // queue.
            if (checkQnnBeforeDetect && isQnnBusy(SystemClock.elapsedRealtime(), "worker")) {
                return;
            }
            runDetect(bitmap, now, type, targetGeneration, region);
        } catch (final Throwable e) {
            AppLogger.warning(TAG, "async pair goods detection failed: type=" + type + ", " + messageOf(e));
        } finally {
            recycleBitmap(bitmap);
            inFlight.set(false);
        }
    }

    public final void runDetect(final Bitmap bitmap, final long detectTime, final String type,
               final long targetGeneration, final RegionConfig region) {
      if (bitmap == null || bitmap.isRecycled()) {
         return;
      }

      final long startedMs = SystemClock.elapsedRealtime();
      AppLogger.info(TAG, "goods detect start: type=" + type
            + ", size=" + bitmap.getWidth() + "" + bitmap.getHeight());
      try {
            detectGoods(bitmap, detectTime, type, targetGeneration, region);
      } finally {
         // Logged in finally so elapsed time appears even when detection throws.
         AppLogger.info(TAG, "goods detect finish: type=" + type
               + ", elapsed=" + (SystemClock.elapsedRealtime() - startedMs) + "");
         }
   }

    /**
     * The volatile read avoids locking once settings exist. The spec from config is tried first,
     * with goodsConfig as fallback when config is null or configFromSpec returns null.
     */
    public final DeltaConfig.ModelConfig getSettings() {
        final DeltaConfig.ModelConfig current = cachedSettings;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (cachedSettings == null) {
                final LanguageProfile.ModelSpec spec = this.config == null ? null : this.config.getModelSpec();
                final DeltaConfig.ModelConfig fromSpec = DeltaConfig.configFromSpec(this.appContext, spec);
                cachedSettings = fromSpec == null ? DeltaConfig.goodsConfig(this.appContext) : fromSpec;
            }
            return cachedSettings;
        }
    }

    public final String nameFor(final int classId, final String[] classNames) {
        return classId >= 0 && classNames != null && classId < classNames.length ? classNames[classId] : "unknown";
    }

    /**
     * The inFlight check, interval check and flag set happen under one monitor. With the last
     * admission at 10000 ms, a call at 11000 ms is refused with 500 ms remaining; one at 11500 ms
     * is admitted.
     */
    public final boolean tryAcquire(final long now) {
        synchronized (this) {
            if (inFlight.get()) {
                logThrottled(now, "in-flight age=" + Math.max(0L, now - lastDetectTimeMs) + "");
                return false;
            }
            final long elapsed = now - lastDetectTimeMs;
            if (elapsed < DETECTION_INTERVAL_MS) {
                logThrottled(now, "interval remaining=" + (DETECTION_INTERVAL_MS - elapsed) + "");
                return false;
            }
            inFlight.set(true);
            lastDetectTimeMs = now;
            return true;
        }
    }

    public final boolean isCurrentGeneration(final long targetGeneration) {
        return targetGeneration == generation;
    }

    /**
     * Any non-blank owner reported by the coordinator counts as busy, whoever it is.
     */
    public final boolean isQnnBusy(final long now, final String phase) {
        final String owner = QnnSerialCoordinator.getCurrentOwner();
        if (owner == null || owner.trim().isEmpty()) {
            return false;
        }
        final String task = QnnSerialCoordinator.getCurrentTask();
        skipLog(now, "low-priority qnn busy phase=" + phase + ", owner=" + owner
                + ", task=" + (task == null ? "" : task));
        return true;
    }

    public final void skipLog(final long now, final String reason) {
        synchronized (this) {
            logThrottled(now, reason);
        }
    }

    /**
     * Callers hold the instance monitor, keeping the read and update of lastSkipLogMs together;
     * messages within 5000 ms of the last logged one are dropped.
     */
    public final void logThrottled(final long now, final String reason) {
        if (now - lastSkipLogMs < LOG_THROTTLE_MS) {
            return;
        }
        lastSkipLogMs = now;
        AppLogger.info(TAG, "goods detect skipped: " + reason);
    }

   /**
    * Clears the singleton so a later initialize builds a new detector. The generation bump makes a
    * job still running here discard its result.
    */
   public void reset() {
        this.config = null;
        this.cachedSettings = null;
        this.generation++;
        instance = null;
      this.clearResults();
        this.inFlight.set(false);
   }

   /**
    * Copied under lock so callers can iterate while the worker replaces the set.
    */
   public List<String> getPrimaryGoods() {
      synchronized (this.lock) {
         return new ArrayList<>(this.activeGoods);
      }
   }

   public List<String> getSecondaryGoods() {
      synchronized (this.lock) {
         return new ArrayList<>(this.pairGoods);
      }
    }

    public long getPrimaryResultTime() {
        return primaryResultTime;
    }

    public long getSecondaryResultTime() {
        return pairResultTime;
    }

    public long getLatestResultTime() {
      return this.secondaryResultTime;
   }

}
