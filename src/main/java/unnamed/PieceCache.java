package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stage-2 classifications kept per board/bench slot (group + grid position). A slot's class only
 * changes after the new class was seen on two frames in a row; a slot not seen for
 * {@link #MAX_AGE_MS} is dropped.
 */
public final class PieceCache {
    public static final long MAX_AGE_MS = 1500L;

    public static final class CachedPiece {
        public final String group;
        public final String key;
        public final String positionKey;
        public int classId;
        public String label;
        public float score;
        public int left;
        public int top;
        public int right;
        public int bottom;
        public long lastSeenMs;
        /** True when the slot was seen on the current frame, so its stars can be counted. */
        public boolean needsStarCount;
        public int pendingClassId = -1;

        public CachedPiece(String group, String key, String positionKey) {
            this.group = group;
            this.key = key;
            this.positionKey = positionKey;
        }
    }

    public final Map<String, CachedPiece> slots = new LinkedHashMap<>();

    public synchronized void startFrame() {
        for (CachedPiece piece : slots.values()) {
            piece.needsStarCount = false;
        }
    }

    public synchronized String trackPiece(String group, String positionKey, int classId, String label, float score,
                                          int left, int top, int right, int bottom, long nowMs) {
        String key = group + "@" + positionKey;
        CachedPiece piece = slots.get(key);
        if (piece == null) {
            piece = new CachedPiece(group, key, positionKey);
            piece.classId = classId;
            piece.label = label;
            slots.put(key, piece);
        } else if (piece.classId != classId) {
            if (piece.pendingClassId == classId) {
                piece.classId = classId;
                piece.label = label;
                piece.pendingClassId = -1;
            } else {
                piece.pendingClassId = classId;
            }
        } else {
            piece.pendingClassId = -1;
        }
        if (piece.classId == classId) {
            piece.score = score;
        }
        piece.left = left;
        piece.top = top;
        piece.right = right;
        piece.bottom = bottom;
        piece.lastSeenMs = nowMs;
        piece.needsStarCount = true;
        return key;
    }

    /** Drops stale slots and returns the slots still held. */
    public synchronized List<CachedPiece> endFrame(long nowMs) {
        for (Iterator<CachedPiece> it = slots.values().iterator(); it.hasNext(); ) {
            if (nowMs - it.next().lastSeenMs > MAX_AGE_MS) {
                it.remove();
            }
        }
        return new ArrayList<>(slots.values());
    }

    public synchronized boolean contains(String positionKey) {
        for (CachedPiece piece : slots.values()) {
            if (piece.positionKey.equals(positionKey)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void clear() {
        slots.clear();
    }
}
