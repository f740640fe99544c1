package com.cyrato.gameskill.delta;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import unnamed.DataCollector;
import unnamed.DeltaOrchestrator;
import unnamed.DeltaPlugin;
import unnamed.FeatureFlags2;
import unnamed.GoodsDetector;
import unnamed.LocationState;
import unnamed.PluginRegistry;

/** Starts the Delta plugin as the app does (PluginRegistry with the package App registers) and hands it a host. */
public abstract class DeltaTestBase {
    protected Application app;
    protected DeltaPlugin plugin;
    protected RecordingHost host;
    protected DeltaOrchestrator delta;

    @Before
    public void startPlugin() {
        app = RuntimeEnvironment.getApplication();
        FeatureFlags2.setProactiveTipsEnabled(app, true);
        LocationState.getInstance().reset();
        assertTrue(PluginRegistry.getInstance().startPlugin("com.tencent.tmgp.dfm", app));
        plugin = (DeltaPlugin) PluginRegistry.getInstance().getActivePlugin();
        GoodsDetector.getInstance().clearResults();
        DataCollector.getInstance().reset();
        host = new RecordingHost();
        plugin.onEvent(host);
        delta = plugin.orchestrator;
    }

    @After
    public void stopPlugin() {
        PluginRegistry.getInstance().stopActivePlugin();
    }

    /** The match clock the start screen shows, read by the match-start OCR stage. */
    protected void startMatch(String clock) {
        delta.visionListener.onMatchStartResult(delta.visionPipeline.resizeStage.parse(clock));
    }

    protected static void advanceSeconds(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }
}
