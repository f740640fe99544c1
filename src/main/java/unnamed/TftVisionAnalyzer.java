/*
 * Turns each captured frame into a PlayerState snapshot and passes the detector's per-frame
 * results through. analyze runs GameStateDetector once, splits tracked pieces into board and bench
 * units with their star counts, and publishes a new PlayerState. The other getters read the
 * detector directly. analyze, reset and release share one lock, and after release analyze returns
 * at once.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * The TFT plugin's per-frame vision step: runs GameStateDetector on a captured frame and exposes
 * what the orchestrator needs (board snapshot, stage, shop/star-god/settlement/rune boxes, victory
 * and final-circle evidence).
 */
public final class TftVisionAnalyzer {
    public final GameStateDetector detector;
    /**
     * Replaced whole by analyze and read without the lock; null before the first frame and after
     * reset or release.
     */
    public volatile PlayerState snapshot;
    public volatile long bitmapVersion;
    /**
     * Set before the detector is released, so analyze on any later frame returns at once.
     */
    public volatile boolean released;

    public TftVisionAnalyzer(Context context, BuildInfo config, String modelPackage) {
        this.detector = new GameStateDetector(context, config, modelPackage);
    }

    public synchronized void analyze(Bitmap bitmap) {
        if (released || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        List<PieceDetection> pieces = detector.detect(bitmap);
        // Stamped after detection, so it marks when the detector's state changed, not when the
        // frame was captured.
        bitmapVersion = System.currentTimeMillis();
        List<PlayerState.BoardUnit> board = new ArrayList<>();
        List<PlayerState.BoardUnit> bench = new ArrayList<>();
        for (PieceDetection piece : pieces) {
            // Stars are looked up by stable key, so pieces without one are dropped; groups other
            // than bench and board are dropped too.
            if (piece == null || piece.stableKey == null) continue;
            PlayerState.BoardUnit unit = new PlayerState.BoardUnit(piece.label, detector.pieceTracker.starsOf(piece.stableKey));
            if ("bench".equals(piece.group)) {
                bench.add(unit);
            } else if ("board".equals(piece.group)) {
                board.add(unit);
            }
        }
        // Built from the detector's readings right after detect, so all fields describe the same
        // frame.
        snapshot = new PlayerState(detector.getStageText(), detector.getPhase(), detector.getLevel(), detector.getExp(),
                detector.getGold(), detector.getGoldToLevel(), detector.getWin(), detector.getLose(), detector.getHp(),
                board, bench, detector.getConfirmedAugments(), bitmapVersion);
    }

    public String getPhase() {
        return detector.getPhase();
    }

    public String readSummary() {
        PlayerState current = snapshot;
        return current == null ? null : current.toString();
    }

    public PlayerState getSnapshot() {
        return snapshot;
    }

    public String getStage() {
        return detector.getStageText();
    }

    /** Wall-clock time (ms) of the last analyzed frame. */
    public long getBitmapVersion() {
        return bitmapVersion;
    }

    /** Shop card boxes (class 1), left to right. */
    public List<DetectionBox> getPieces() {
        return detector.getBoardPieces();
    }

    /** Star-god recommendation boxes (class 17). */
    public List<DetectionBox> getSpaceGods() {
        return detector.getClass17Detections();
    }

    /** Settlement rank boxes (class 19). */
    public List<DetectionBox> getRankSettlements() {
        return detector.getClass19Detections();
    }

    /** The augment/rune choice slots, left to right. */
    public List<DetectionBox> getRuneSlots() {
        List<DetectionBox> slots = new ArrayList<>();
        for (Rect rect : detector.getRuneSlotRects()) {
            // Each rect becomes a class-15 box with score 1 and its exact center.
            slots.add(new DetectionBox(15, 1f, rect.left, rect.top, rect.right, rect.bottom,
                    rect.exactCenterX(), rect.exactCenterY()));
        }
        return slots;
    }

    public boolean hasVictoryEvidence() {
        return detector.isVictoryConfirmed();
    }

    public boolean hasFinalCircleEvidence() {
        return detector.isFinalCircleConfirmed();
    }

    public boolean hasFinalCircleGameEvidence() {
        return detector.hasValidEvidence();
    }

    /** Every stage-1 box of the last frame. */
    public List<DetectionBox> getItems() {
        return detector.getLastRawDetections();
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * bitmapVersion keeps its last value.
     */
    public synchronized void reset() {
        detector.reset();
        snapshot = null;
    }

    /**
     * Being synchronized, release waits for a running analyze to finish before the detector is
     * released.
     */
    public synchronized void release() {
        released = true;
        snapshot = null;
        detector.release();
    }
}
