package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stability and cooldown for the S18 rune-choice decision. The same slot keys (with the same
 * lineup/stage signature) must be read on two frames in a row before a decision is made, and the
 * same choices are not evaluated again within 8000 ms.
 */
public final class DictionaryIndex {
    private static final int STABLE_FRAMES = 2;
    private static final long EVALUATION_COOLDOWN_MS = 8000L;

    private List<String> lastKeys = Collections.emptyList();
    private String lastSignature = "";
    private int sameFrames;
    private int observationCount;
    private String evaluatedKey = "";
    private long evaluatedAtMs;
    private List<String> cachedKeys = Collections.emptyList();

    /** True when this frame makes the observation stable; each stable frame is counted. */
    public synchronized boolean observe(List keys, String signature) {
        if (keys.equals(lastKeys) && signature.equals(lastSignature)) {
            sameFrames++;
        } else {
            lastKeys = new ArrayList<String>(keys);
            lastSignature = signature;
            sameFrames = 1;
        }
        if (sameFrames >= STABLE_FRAMES) {
            observationCount++;
            return true;
        }
        return false;
    }

    /** Claims the evaluation of the stable choices unless the same ones were evaluated less than 8000 ms ago. */
    public synchronized boolean canEvaluate(long nowMs) {
        String key = currentKey();
        if (key.equals(evaluatedKey) && nowMs - evaluatedAtMs < EVALUATION_COOLDOWN_MS) {
            return false;
        }
        evaluatedKey = key;
        evaluatedAtMs = nowMs;
        return true;
    }

    public synchronized String getCooldownReason(long nowMs) {
        return "same_choices_evaluated, waitMs=" + Math.max(0L, EVALUATION_COOLDOWN_MS - (nowMs - evaluatedAtMs));
    }

    public synchronized int getObservationCount() {
        return observationCount;
    }

    /** Keeps the stable choices without a decision (no lineup knowledge about them). */
    public synchronized void cacheCandidates() {
        cachedKeys = new ArrayList<>(lastKeys);
    }

    /** Stability starts over. */
    public synchronized void reset() {
        lastKeys = Collections.emptyList();
        lastSignature = "";
        sameFrames = 0;
    }

    /** A new panel or match: stability, count, cooldown and cached choices are all dropped. */
    public synchronized void clear() {
        reset();
        observationCount = 0;
        evaluatedKey = "";
        evaluatedAtMs = 0L;
        cachedKeys = Collections.emptyList();
    }

    private String currentKey() {
        return lastKeys + "|" + lastSignature;
    }
}
