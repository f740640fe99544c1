/*
 * Keeps one process-wide detector that finds a spawn slot in a screen frame and publishes the
 * matching strategy text. detectBirth filters and throttles frames, copies the accepted one and
 * hands it to a background executor. runDetection then resizes the frame to the model's input
 * size, runs ObjectDetector and keeps the highest-scoring box. It maps that box's left edge to a
 * slot through the current map's column in the config's class names, and publishSlot sends the
 * SpawnStrategyIndex text to LocationState. setSessionInfo and clear bump a generation counter, so
 * results from frames taken before a session change are dropped.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BirthDetector {
    public final Context context;
    public final SpawnStrategyIndex mapRepository;
    /**
     * Set only through initialize2 and reset to null by clear; volatile so the double-checked read
     * in initialize2 sees a fully built object.
     */
    public static volatile BirthDetector instance;
    public volatile String birthResult = "unknown";
    public volatile String slotName = "unknown";
    /**
     * Left edge of the last accepted box; a new box with exactly the same left value is ignored,
     * so a repeated frame does not redo the lookup.
     */
    public volatile float lastX1 = 0f;
    /**
     * An empty name blocks detectBirth entirely; setMapName turns null into empty.
     */
    public volatile String mapName = "unknown";
    /**
     * True from a successful tryAcquire until detectAsync's finally block or a copy or submit
     * failure, so at most one frame is in flight.
     */
    public final AtomicBoolean detecting = new AtomicBoolean(false);
    public volatile long lastDetectTime = 0L;

    private static final long DETECT_COOLDOWN_MS = 2000L;

    public volatile LanguageProfile sessionInfo;
    public volatile DeltaConfig.ModelConfig cachedConfig;
    /**
     * Incremented by setSessionInfo and clear; each queued frame carries the value it saw and is
     * discarded when the two differ.
     */
    public volatile long generation = 0;

    public BirthDetector(Context context) {
        this.context = context.getApplicationContext();
        this.mapRepository = SpawnStrategyIndex.load(this.context);
    }

    /**
     * Returns null, after logging a warning, until initialize2 has run or after clear has reset
     * the instance.
     */
    public static BirthDetector getInstance() {
        if (instance == null) {
            Diagnostics.warn("BirthDetector has not been initialized. Call initialize() first.");
            return null;
        }
        return instance;
    }

    public static void initialize2(Context context) {
        if (instance == null) {
            synchronized (BirthDetector.class) {
                if (instance == null) {
                    instance = new BirthDetector(context);
                }
            }
        }
    }

    /**
     * Runs under the instance lock shared with tryAcquire and getCachedConfig, so the config is
     * rebuilt from the new session on next use; clearing lastDetectTime lets the next frame pass
     * the cooldown at once.
     */
    public void setSessionInfo(LanguageProfile languageProfile) {
        synchronized (this) {
            this.sessionInfo = languageProfile;
            this.cachedConfig = null;
            this.birthResult = "unknown";
            this.slotName = "unknown";
            this.lastX1 = 0f;
            this.generation++;
            this.lastDetectTime = 0L;
        }
    }

    public void clear() {
        this.cachedConfig = null;
        this.sessionInfo = null;
        this.generation++;
        instance = null;
        this.birthResult = "unknown";
        this.slotName = "unknown";
        this.lastX1 = 0f;
        this.detecting.set(false);
        this.lastDetectTime = 0L;
    }

    /**
     * Republishes at once because the strategy lookup is keyed by both map and slot, so the slot
     * found earlier is looked up again for the new map.
     */
    public void setMapName(String mapName) {
        this.mapName = mapName != null ? mapName : "";
        publishSlot();
    }

    public void detectBirth(Bitmap sourceImage) {
        // mapName starts as unknown, so only an explicit empty or null name stops detection here.
        if (sourceImage == null || sourceImage.isRecycled() || mapName.equals("")) return;
        long now = SystemClock.elapsedRealtime();
        if (isSuppressed() || !tryAcquire(now)) return;

        // Captured before the copy so that a session change during copying or inference makes
        // runDetection drop the result.
        final long snapshotGeneration = generation;
        final Bitmap clonedImage;
        try {
            // The copy belongs to the background task and is recycled there, so the caller may
            // recycle or reuse its own bitmap once this returns.
            clonedImage = sourceImage.copy(Bitmap.Config.ARGB_8888, false);
        } catch (Throwable error) {
            detecting.set(false);
            AppLogger.error("BirthDetector", "copy birth frame failed: " + errorMessage(error));
            return;
        }

        try {
            // If the executor rejects the task, the copy and the busy flag are released here
            // because detectAsync will never run.
            AppExecutors.background.execute(() -> detectAsync(clonedImage, now, snapshotGeneration));
        } catch (Throwable error) {
            recycleBitmap(clonedImage);
            detecting.set(false);
            AppLogger.error("BirthDetector", "submit birth detection failed: " + errorMessage(error));
        }
    }

    public final void detectAsync(Bitmap bitmap, long detectionStartTime, long expectedGeneration) {
        try {
            // Skips inference if an owner has appeared while the task waited in the queue.
            if (isSuppressed()) return;
            detectAndRecycle(bitmap, detectionStartTime, expectedGeneration);
        } catch (Throwable error) {
            AppLogger.error("BirthDetector", "async birth detection failed: " + errorMessage(error));
        } finally {
            // Runs on every exit path, including the early return; recycleBitmap checks
            // isRecycled, so recycling again after detectAndRecycle is harmless.
            recycleBitmap(bitmap);
            detecting.set(false);
        }
    }

    public final void detectAndRecycle(Bitmap sourceImage, long detectionStartTime, long snapshotGeneration) {
        if (sourceImage == null || sourceImage.isRecycled()) {
            return;
        }
        try {
            runDetection(sourceImage, snapshotGeneration);
        } finally {
            recycleBitmap(sourceImage);
        }
    }

    public final void runDetection(Bitmap sourceImage, long snapshotGeneration) {
        // Checked before inference to skip frames from an earlier session, and again afterwards,
        // since setSessionInfo may run while the model is busy.
        if (sourceImage == null || sourceImage.isRecycled() || !isCurrentGeneration(snapshotGeneration)) {
            return;
        }

        DeltaConfig.ModelConfig config = getCachedConfig();
        if (config == null) {
            return;
        }

        BitmapTransformer.TransformResult transformResult = BitmapTransformer.transform(
            this.context,
            sourceImage,
            config.width,
            config.height
        );

        DetectionResult detectionResult;
        try {
            detectionResult = ObjectDetector.detect(
                this.context,
                transformResult.bitmap,
                config.fileName,
                config.dirName,
                config.width,
                config.height
            );
        } finally {
            // The transformer may return the source bitmap itself; only a separate resized bitmap
            // is recycled here, and the source is left to the callers.
            if (transformResult.bitmap != sourceImage && !transformResult.bitmap.isRecycled()) {
                transformResult.bitmap.recycle();
            }
        }

        if (detectionResult == null || !isCurrentGeneration(snapshotGeneration) || detectionResult.detections.isEmpty()) {
            return;
        }

        DetectionBox detectionBox = pickBestCandidate(detectionResult.detections);
        // Only near-certain boxes are used: a top score of 0.94 is dropped, 0.95 passes. lastX1 is
        // updated before the slot lookup, so an unmatched position is not retried either.
        if (detectionBox == null || detectionBox.score < 0.95f || detectionBox.left == this.lastX1) {
            return;
        }

        this.lastX1 = detectionBox.left;
        String detectedSlot = lookupSlot(detectionBox.left, detectionBox.top, config.classNames);
        AppLogger.info("BirthDetector", "birth slot lookup: x1=" + detectionBox.left + " -> slot=" + detectedSlot + " map=" + this.mapName);
        // An unmatched position leaves the previous slot and strategy published.
        if (detectedSlot.equals("unknown")) {
            return;
        }

        this.slotName = detectedSlot;
        publishSlot();
    }

    /**
     * Strict comparison keeps the first of several boxes with an equal score; null or empty input
     * returns null.
     */
    public static DetectionBox pickBestCandidate(List<DetectionBox> detections) {
        DetectionBox bestBox = null;
        if (detections != null) {
            for (DetectionBox detection : detections) {
                if (bestBox == null || detection.score > bestBox.score) {
                    bestBox = detection;
                }
            }
        }
        return bestBox;
    }

    /**
     * A missing or blank owner means detection goes ahead; any other owner string makes it stand
     * down.
     */
    public final boolean isSuppressed() {
        String owner = QnnSerialCoordinator.getCurrentOwner();
        return owner != null && !owner.trim().isEmpty();
    }

    public final boolean tryAcquire(long now) {
        synchronized (this) {
            // Example: last run at 10000 ms and now 11500 ms gives 1500, below the 2000 ms
            // cooldown, so the frame is dropped; at 12000 ms it is accepted. The check and the
            // flag set share one lock, so two callers cannot both succeed.
            if (this.detecting.get() || now - this.lastDetectTime < DETECT_COOLDOWN_MS) {
                return false;
            }
            this.detecting.set(true);
            this.lastDetectTime = now;
            return true;
        }
    }

    public final boolean isCurrentGeneration(long snapshotGeneration) {
        return snapshotGeneration == this.generation;
    }

    /**
     * The fast path reads the volatile field without locking. The locked second check builds the
     * config once from the session's model spec, or from DeltaConfig.birthConfig when no
     * spec-based config results, including when no session is set.
     */
    public final DeltaConfig.ModelConfig getCachedConfig() {
        DeltaConfig.ModelConfig existingConfig = cachedConfig;
        if (existingConfig != null) {
            return existingConfig;
        }
        synchronized (this) {
            if (cachedConfig == null) {
                LanguageProfile.ModelSpec modelSpec = sessionInfo != null ? sessionInfo.getModelSpec() : null;
                DeltaConfig.ModelConfig resolvedConfig = DeltaConfig.configFromSpec(context, modelSpec);
                cachedConfig = resolvedConfig != null ? resolvedConfig : DeltaConfig.birthConfig(context);
            }
            return cachedConfig;
        }
    }

    public final String lookupSlot(float x, float y, String[] classNames) {
        // Negative coordinates or missing class names give unknown without scanning.
        if (x < 0 || y < 0 || classNames == null) {
            return "unknown";
        }

        for (String className : classNames) {
            String[] parts = className.trim().split("");
            // Entries with no value in the current map's column, or with a dash there, are
            // skipped.
            int mapIndex = getMapColumn();
            if (parts.length <= mapIndex || "-".equals(parts[mapIndex])) {
                continue;
            }
            String slotName = parts[0];

            // Only the text before the first vertical bar is parsed as the stored x position; a
            // non-numeric value makes parseFloat throw NumberFormatException.
            String soil = parts[mapIndex].split("\\|")[0];
            float soilX1 = Float.parseFloat(soil);

            // Matching allows one unit either way: a stored 120 matches a detected 120.4 or 119,
            // but not 121.5. The first match in array order wins.
            if (Math.abs(soilX1 - x) <= 1.0f) {
                return slotName;
            }
        }
        return "unknown";
    }

    /**
     * Four known map names select columns 5, 4, 3 and 2; any other name, including unknown and
     * empty, uses column 1.
     */
    public final int getMapColumn() {
        switch (this.mapName) {
            case "核电站":
                return 5;
            case "航天基地":
                return 4;
            case "巴克什":
                return 3;
            case "长弓溪谷":
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Does nothing until a slot has been found. A slot with no strategy for the current map
     * publishes unknown rather than leaving the old text.
     */
    public final void publishSlot() {
        String currentSlotName = this.slotName;
        if ("unknown".equals(currentSlotName)) {
            return;
        }
        SpawnStrategyIndex.SpawnStrategy strategy = this.mapRepository.findByLevel(this.mapName, currentSlotName);
        if (strategy == null) {
            this.birthResult = "unknown";
            LocationState.getInstance().setRouteLocation(this.birthResult);
            return;
        }
        this.birthResult = strategy.fullText();
        LocationState.getInstance().setRouteLocation(this.birthResult);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Used in log lines, so a missing message becomes unknown instead of null.
     */
    public static String errorMessage(Throwable error) {
        if (error == null || error.getMessage() == null) {
            return "unknown";
        }
        return error.getMessage();
    }
}
