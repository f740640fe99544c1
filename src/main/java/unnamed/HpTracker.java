package unnamed;

/**
 * Smooths the HP read by OCR. A drop is taken at once; a rise (an OCR slip as a rule) only when
 * the same value is read twice in a row. The value is forgotten after {@link #MAX_AGE_MS} without a
 * reading.
 */
public final class HpTracker {
    public static final long MAX_AGE_MS = 5 * 60 * 1000L;

    public Integer hp;
    public long updatedMs;
    public Integer pendingRise;

    public synchronized Integer update(Integer rawHp, long nowMs) {
        if (rawHp == null || rawHp < 0 || rawHp > 100) {
            return current(nowMs);
        }
        if (current(nowMs) == null || rawHp <= hp || rawHp.equals(pendingRise)) {
            hp = rawHp;
            pendingRise = null;
            updatedMs = nowMs;
        } else {
            pendingRise = rawHp;
        }
        return hp;
    }

    public synchronized Integer current(long nowMs) {
        if (hp != null && nowMs - updatedMs > MAX_AGE_MS) {
            hp = null;
        }
        return hp;
    }

    public synchronized void reset() {
        hp = null;
        pendingRise = null;
        updatedMs = 0L;
    }
}
