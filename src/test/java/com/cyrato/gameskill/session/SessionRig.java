package com.cyrato.gameskill.session;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.cyrato.gameskill.data.model.GameInfo;
import com.cyrato.gameskill.service.MediaProjectionService;
import com.cyrato.gameskill.ui.activity.GameDetailActivity;
import com.google.gson.Gson;

import device.ShadowScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.ActionTracker;
import unnamed.GamePlugin;
import unnamed.PluginRegistry;
import unnamed.RecognitionLauncher;
import unnamed.RtcManager;
import unnamed.ScreenCaptureController;

/**
 * Test rig for the in-game session. The screen of another app is a device's, so the capture source is a stand-in:
 * the consent result carries a stand-in projection token (what the system consent screen returns), and the screen
 * stand-in (device.ShadowScreen) shows image files the test writes, which the service's ImageReader captures.
 */
public final class SessionRig {
    public static final String DELTA = "com.tencent.tmgp.dfm";
    public static final String TFT = "com.tencent.jkchess";
    public static final int SCREEN_COLOR = Color.rgb(30, 60, 90);

    private SessionRig() {
    }

    /** The consent screen's RESULT_OK data: an intent holding the projection token. */
    public static Intent consentData() {
        IMediaProjection.Stub token = new IMediaProjection.Stub() {
            @Override public void start(IMediaProjectionCallback callback) { }
            @Override public void stop() { }
            @Override public boolean canProjectAudio() { return false; }
            @Override public boolean canProjectVideo() { return true; }
            @Override public boolean canProjectSecureVideo() { return false; }
            @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
            @Override public void registerCallback(IMediaProjectionCallback callback) { }
            @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
            @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
            @Override public int getTaskId() { return -1; }
            @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) { }
            @Override public void setTaskId(int id) { }
            @Override public boolean isValid() { return true; }
            @Override public void notifyVirtualDisplayCreated(int displayId) { }
        };
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token.asBinder());
        return new Intent().putExtras(extras);
    }

    /** Opens the game's detail screen as the home list does and presses its start button. */
    public static Activity pressStart(String pkg) {
        GameInfo info = new GameInfo();
        info.setPackageName(pkg);
        info.setGameName("三角洲行动");
        info.setSupportStatus(true);
        info.setSupportPanel(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity.class)
                .putExtra("gameInfo", new Gson().toJson(info));
        GameDetailActivity activity = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
        activity.openGameInfo();
        idle();
        return activity;
    }

    /** The capture request the start opened, answered by the consent screen. */
    public static void answerConsent(Activity activity, int resultCode) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || request.requestCode != 0) {
            throw new AssertionError("no screen-capture request was started");
        }
        shadowOf(activity).receiveResult(request.intent, resultCode,
                resultCode == Activity.RESULT_OK ? consentData() : null);
        idle();
    }

    /** Runs the foreground service the consent result started, as the system would. */
    public static ServiceController<MediaProjectionService> runStartedService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started == null || !MediaProjectionService.class.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("projection service was not started: " + started);
        }
        ServiceController<MediaProjectionService> controller =
                Robolectric.buildService(MediaProjectionService.class, started).create().startCommand(0, 1);
        idle();
        return controller;
    }

    /** From the game's start button to a running projection service. */
    public static ServiceController<MediaProjectionService> startSession(String pkg) {
        Activity activity = pressStart(pkg);
        answerConsent(activity, Activity.RESULT_OK);
        return runStartedService();
    }

    /** The TFT start button, its season-mode picker answered with the mode at the index, consent, the service. */
    public static ServiceController<MediaProjectionService> startTftSession(int mode) {
        Activity detail = pressStart(TFT);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, mode, mode);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answerConsent(detail, Activity.RESULT_OK);
        return runStartedService();
    }

    /** The screen the projection captures shows these image files, written for the test, one per capture. */
    public static void screenShows(String... names) {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "screen");
        folder.mkdirs();
        Bitmap source = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        source.eraseColor(SCREEN_COLOR);
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                source.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        System.setProperty(ShadowScreen.FRAMES_PROPERTY, folder.getPath());
    }

    /**
     * Waits out the session's start-up window (RtcManager.runDeferredSpeak, then its stamp's expiry), which holds the
     * plugin's speech for its first seconds, the main looper's clock running meanwhile.
     */
    public static void awaitStartupWindow() throws InterruptedException {
        for (int i = 0; i < 600 && !RtcManager.isStampReady(); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertTrue(RtcManager.isStampReady());
    }

    /** Records the calls the session makes on the active plugin, passing each on to it. */
    public static final class PluginCalls {
        public final List<String> calls = new ArrayList<>();
        public final List<Object> args = new ArrayList<>();
    }

    public static PluginCalls recordActivePlugin() {
        PluginRegistry registry = PluginRegistry.getInstance();
        GamePlugin real = registry.getActivePlugin();
        PluginCalls record = new PluginCalls();
        registry.activePlugin = (GamePlugin) Proxy.newProxyInstance(SessionRig.class.getClassLoader(),
                real.getClass().getInterfaces(), (proxy, method, args) -> {
                    synchronized (record) {
                        record.calls.add(method.getName());
                        record.args.add(args == null ? null : args[0]);
                    }
                    try {
                        return method.invoke(real, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        return record;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app keeps its session state in statics; each test starts from none. */
    public static void reset() {
        if (MediaProjectionService.instance != null) {
            MediaProjectionService.instance.stopSelf();
            MediaProjectionService.instance.onDestroy();
        }
        ScreenCaptureController.stopPending = false;
        ScreenCaptureController.reset();
        RecognitionLauncher.clearPendingRequest();
        PluginRegistry.getInstance().stopActivePlugin();
        ActionTracker.release();
        MediaProjectionService.isProjecting = false;
        MediaProjectionService.captureMode = 0;
        MediaProjectionService.clearLlmConfig();
        System.clearProperty(ShadowScreen.FRAMES_PROPERTY);
    }
}
