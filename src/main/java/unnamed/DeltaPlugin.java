package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The Delta Force plugin (com.tencent.tmgp.dfm, com.proxima.dfm): sets up the Delta singletons,
 * builds a DeltaOrchestrator for each host it is given, feeds it the captured frames and answers
 * voice questions through a DeltaIntentResponder.
 */
public class DeltaPlugin implements BitmapListener {

    public final Context appContext;
    public volatile DeltaOrchestrator orchestrator;
    public DeltaIntentResponder responder;

    public static boolean isSupportedPackage(String pkg) {
        return "com.tencent.tmgp.dfm".equals(pkg) || "com.proxima.dfm".equals(pkg);
    }

    public DeltaPlugin(Context context) {
        this.appContext = context.getApplicationContext();
        PromptManager.initialize(appContext);
        KnowledgeBaseManager.initialize(appContext);
        DataCollector.initialize(appContext);
        GoodsDetector.initialize(appContext);
        BirthDetector.initialize2(appContext);
        WeaponCodeManager.initialize3(appContext);
        LoadoutIndex.initialize(appContext);
    }

    /** A host starts a new session; null ends the current one. */
    @Override
    public void onEvent(FrameData host) {
        DeltaOrchestrator previous = orchestrator;
        orchestrator = null;
        if (previous != null) {
            previous.stop();
        }
        if (host == null) {
            return;
        }
        DeltaOrchestrator next = new DeltaOrchestrator(appContext, host);
        next.resetForNewSession();
        orchestrator = next;
        if (responder != null) {
            responder.setMatchState(next);
        }
    }

    /**
     * Runs the OCR pipeline on the frame. Before a match the spawn-point detector looks at the
     * deployment screen; during a match the goods detector looks at the item panels.
     */
    @Override
    public void recycle(Bitmap bitmap) {
        DeltaOrchestrator current = orchestrator;
        if (current == null || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        current.onFrame(bitmap);
        if (current.isInMatch()) {
            GoodsDetector.getInstance().submitDetect(bitmap, current.getPrimaryVoice(), current.getSecondaryVoice());
        } else {
            BirthDetector.getInstance().detectBirth(bitmap);
        }
    }

    @Override
    public MarkupFormatter getTelemetry() {
        if (responder == null) {
            responder = new DeltaIntentResponder(appContext);
            responder.setMatchState(orchestrator);
        }
        return responder;
    }

    @Override
    public void shutdown() {
        DeltaOrchestrator current = orchestrator;
        orchestrator = null;
        if (current != null) {
            current.stop();
        }
    }
}
