/*
 * Runs a set of recognition stages on screen bitmaps and passes each result to a Listener only if
 * the dispatcher is still in the state it was in when the bitmap was submitted. process picks
 * stages by the active flag. Idle frames go to the coin, equipment, match-start, map and sod
 * stages. Active frames go to the extraction, kill-feed and profit stages, and to map unless
 * suppressed. Each frame captures the current generation, and each dispatch method compares that
 * copy with the live value. setActive, reset, setSourceIfChanged and cancel each bump generation
 * and sequence, so callbacks from earlier work are dropped.
 */
package unnamed;

import android.graphics.Bitmap;

import unnamed.CoinOcrProcessor.CoinResult;
import unnamed.EquipmentValueOcr.EquipmentValueResult;
import unnamed.ExtractionOcr.ExtractionResult;
import unnamed.GameProfitOcr.ProfitResult;
import unnamed.MapOcr.MapResult;
import unnamed.MatchStartOcr.MatchStartResult;
import unnamed.KillFeedDetector.KillEvent;
import unnamed.SodOcrEngine.SodResult;

public final class BitmapDispatcher {

    /**
     * One callback per stage result type; each is called from inside a stage's recognize callback,
     * and only after the matching gate in this class passes.
     */
    public interface Listener {

        void onCoinResult(CoinResult result);
        void onEquipmentValueResult(EquipmentValueResult result);
        void onMatchStartResult(MatchStartResult result);
        void onMapResult(MapResult result);
        void onSodResult(SodResult result);
        void onExtractionResult(ExtractionResult result);
        void onKillEvent(KillEvent result);
        void onProfitResult(ProfitResult result);
    }

    /**
     * Chooses which stage set process uses; it changes only through setActive or cancel in this
     * class.
     */
    public volatile boolean active = false;
    /**
     * When true, active frames skip the map stage; reset clears it back to false.
     */
    public volatile boolean suppressed = false;
    /**
     * Both counters are bumped together at every state change here; callbacks keep the value from
     * submit time and compare it later to detect stale work.
     */
    public volatile long sequence = 0;
    public volatile long generation = 0;

    /**
     * Profile that the current stages were built from; setSourceIfChanged compares a new profile
     * against it.
     */
    public volatile LanguageProfile source;
    public ExtractionOcr gateStage;
    public MatchStartOcr resizeStage;
    public KillFeedDetector rotateStage;
    public CoinOcrProcessor colorStage;
    public EquipmentValueOcr contrastStage;
    public GameProfitOcr sharpenStage;
    public MapOcr blurStage;
    public SodOcrEngine edgeStage;

    public BitmapDispatcher(LanguageProfile src) {
        initStages(src);
    }

    /**
     * A repeated call with the same value returns early, so the counters move only on a real
     * transition and in-flight callbacks stay valid.
     */
    public void setActive(boolean active) {
        if (this.active == active) return;
        this.active = active;
        sequence++;
        generation++;
        rotateStage.invalidate();
    }

    public boolean isActive() { return active; }

    public void setSuppressed(boolean value) { suppressed = value; }
    // While active, results from the previous generation are still delivered.
    public final boolean isAcceptable(long g) { return generation == g || (active && generation == g + 1); }
    /**
     * Accepts a result only from the current generation and only while idle; any transition in
     * between rejects it.
     */
    public final boolean isCurrentIdle(long g) { return generation == g && !active; }
    public final boolean isActiveGeneration(long g) { return generation == g && active; }

    /**
     * Leaves active unchanged but clears suppressed, and resets every stage in place instead of
     * rebuilding them.
     */
    public void reset() {
        sequence++;
        generation++;
        suppressed = false;
        gateStage.reset();
        resizeStage.reset();
        rotateStage.reset();
        colorStage.reset();
        contrastStage.reset();
        sharpenStage.reset();
        blurStage.reset();
        edgeStage.reset();
    }

    public void process(Bitmap src, Listener listener) {
        if (src == null || src.isRecycled()) return;
        // Captured once before any recognize call, so all callbacks from this frame are judged
        // against the same generation.
        final long g = generation;

        if (!isActive()) {
            colorStage.recognize(src, res -> dispatchCoinResult(g, listener, (CoinResult) res));
            contrastStage.recognize(src, res -> dispatchEquipmentValueResult(g, listener, (EquipmentValueResult) res));
            resizeStage.recognize(src, res -> dispatchResizeResult(g, listener, (MatchStartResult) res));
            blurStage.recognize(src, res -> dispatchMapResult(g, listener, (MapResult) res));
            edgeStage.recognize(src, res -> dispatchSodResult(g, listener, (SodResult) res));
            return;
        }

        gateStage.recognize(src, res -> dispatchExtractionResult(g, listener, (ExtractionResult) res));
        final long seq = sequence;
        // The kill-feed stage and sequence are snapshotted because setSourceIfChanged can replace
        // rotateStage before the result arrives; acceptResult is then asked of the stage that
        // produced the result.
        final KillFeedDetector centerStageSnap = rotateStage;
        centerStageSnap.recognize(src, res -> dispatchRotateResult(g, seq, centerStageSnap, listener, (KillEvent) res));
        sharpenStage.recognize(src, res -> dispatchProfitResult(g, listener, (ProfitResult) res));
        // Suppression affects only active frames; idle frames always run the map stage.
        if (suppressed) return;
        blurStage.recognize(src, res -> notifyCurrentMap(g, listener, (MapResult) res));
    }

    public final void notifyCurrentMap(long g, Listener listener, MapResult result) {
        if (isAcceptable(g)) {
            listener.onMapResult(result);
        }
    }

    /**
     * The compare and rebuild happen under the object's lock, so two concurrent callers cannot
     * both rebuild; the old stages are closed before new ones are built, and true means a rebuild
     * happened.
     */
    public boolean setSourceIfChanged(LanguageProfile src) {
        synchronized (this) {
            if ((!src.sameAs(source))) {
                generation++;
                sequence++;
                releaseStages();
                initStages(src);
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike setActive, this runs even when already inactive; the stages are closed but the fields
     * keep pointing at them until initStages runs again.
     */
    public void cancel() {
        active = false;
        sequence++;
        generation++;
        rotateStage.invalidate();
        releaseStages();
    }

    public final void releaseStages() {
        if (gateStage != null) gateStage.close();
        if (resizeStage != null) resizeStage.close();
        if (rotateStage != null) rotateStage.close();
        if (colorStage != null) colorStage.close();
        if (contrastStage != null)  contrastStage.close();
        if (sharpenStage != null) sharpenStage.close();
        if (blurStage != null) blurStage.close();
        if (edgeStage != null) edgeStage.close();
    }

    /**
     * Sets source first, then builds one of each stage from the same profile; it overwrites the
     * fields without closing the old stages, so callers close them first, as setSourceIfChanged
     * does.
     */
    public final void initStages(LanguageProfile src) {
        source = src;
        gateStage = new ExtractionOcr(src);
        resizeStage = new MatchStartOcr(src);
        rotateStage = new KillFeedDetector(src);
        colorStage = new CoinOcrProcessor(src);
        contrastStage = new EquipmentValueOcr(src);
        sharpenStage = new GameProfitOcr(src);
        blurStage = new MapOcr(src);
        edgeStage = new SodOcrEngine(src);
    }

    /**
     * Idle-only results pass isCurrentIdle, so they are dropped after any generation change or
     * once the dispatcher becomes active.
     */
    public final void dispatchCoinResult(long g, Listener listener, CoinResult result) {
        if (isCurrentIdle(g)) listener.onCoinResult(result);
    }

    public final void dispatchEquipmentValueResult(long g, Listener listener, EquipmentValueResult result) {
        if (isCurrentIdle(g)) listener.onEquipmentValueResult(result);
    }

    public final void dispatchResizeResult(long g, Listener listener, MatchStartResult result) {
        if (isCurrentIdle(g)) listener.onMatchStartResult(result);
    }

    /**
     * Map results use the looser isAcceptable gate, the same one notifyCurrentMap uses for active
     * frames.
     */
    public final void dispatchMapResult(long g, Listener listener, MapResult result) {
        if (isAcceptable(g)) listener.onMapResult(result);
    }

    public final void dispatchSodResult(long g, Listener listener, SodResult result) {
        if (isCurrentIdle(g)) listener.onSodResult(result);
    }

    public final void dispatchExtractionResult(long g, Listener listener, ExtractionResult result) {
        if (isActiveGeneration(g)) listener.onExtractionResult(result);
    }

    /**
     * A kill event needs the same generation while active, an unchanged sequence, and approval
     * from the stage that produced it; because && short-circuits, acceptResult runs only when the
     * first two checks pass.
     */
    public final void dispatchRotateResult(long g, long seq, KillFeedDetector stage, Listener listener, KillEvent result) {
        if (isActiveGeneration(g) && seq == sequence && stage.acceptResult(result)) {
            listener.onKillEvent(result);
        }
    }

    public final void dispatchProfitResult(long g, Listener listener, ProfitResult result) {
        if (isActiveGeneration(g)) listener.onProfitResult(result);
    }
}
