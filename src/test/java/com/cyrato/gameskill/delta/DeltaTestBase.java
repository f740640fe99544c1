package com.cyrato.gameskill.delta;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyrato.gameskill.service.MediaProjectionService;
import com.cyrato.gameskill.service.OrchestrationHostImpl;
import com.cyrato.gameskill.session.SessionRig;
import com.cyrato.gameskill.voice.VoiceTestSupport;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.DataCollector;
import unnamed.DeltaOrchestrator;
import unnamed.DeltaPlugin;
import unnamed.FeatureSwitches;
import unnamed.GoodsDetector;
import unnamed.LocationState;
import unnamed.MessageHistory;
import unnamed.PluginRegistry;

/**
 * Starts a Delta session as the app does (the game's start button, consent, the capture service), so the plugin
 * runs with the host the session creates; speech and replies go to the cloud voice stand-in.
 */
@Config(qualifiers = "zh-rCN")
public abstract class DeltaTestBase {
    protected Application app;
    protected VoiceTestSupport voice;
    protected DeltaPlugin plugin;
    protected OrchestrationHostImpl host;
    protected DeltaOrchestrator delta;
    protected long historyStart;

    @Before
    public void startPlugin() throws Exception {
        app = RuntimeEnvironment.getApplication();
        voice = new VoiceTestSupport();
        MessageHistory.init(app);
        MessageHistory.bindAccount("7");
        historyStart = MessageHistory.nextId - 1;
        FeatureSwitches.setProactiveTipsEnabled(app, true);
        LocationState.getInstance().reset();
        ShadowSettings.setCanDrawOverlays(true);
        SessionRig.startSession(SessionRig.DELTA);
        host = MediaProjectionService.currentHost();
        plugin = (DeltaPlugin) PluginRegistry.getInstance().getActivePlugin();
        GoodsDetector.getInstance().clearResults();
        DataCollector.getInstance().reset();
        delta = plugin.orchestrator;
        SessionRig.awaitStartupWindow();
    }

    @After
    public void stopPlugin() throws Exception {
        SessionRig.reset();
        voice.close();
    }

    /** The lines the cloud TTS stand-in was asked to speak. */
    protected List<String> spoken() {
        return voice.cloud.spokenTexts;
    }

    /** Waits for the line, the main looper's clock (the plugin's retries) running in step with the speech. */
    protected void awaitSpoken(String line) throws InterruptedException {
        for (int i = 0; i < 600 && !spoken().contains(line); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertTrue("not spoken: " + line + " in " + spoken(), spoken().contains(line));
    }

    /** The match clock the start screen shows, read by the match-start OCR stage. */
    protected void startMatch(String clock) {
        delta.visionListener.onMatchStartResult(delta.visionPipeline.resizeStage.parse(clock));
    }

    protected static void advanceSeconds(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }
}
