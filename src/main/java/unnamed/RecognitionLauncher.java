/*
 * Starts screen-capture recognition for a game package. The launchProjection entry points all
 * funnel into launchProjectionCore. That method may hand off to a preparation activity, checks
 * overlay permission and refuses a duplicate start while capture runs. It then stores a pending
 * LaunchRequest under LOCK, starts the plugin through startRecognition and requests capture.
 * completePending later takes that request and applies its overlay, session and reset flags. A
 * stop callback registered at class initialization clears the pending request and stops the active
 * plugin.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.cyrato.gameskill.service.MediaProjectionService;
import com.cyrato.gameskill.ui.activity.ModelPreparationActivity;

public abstract class RecognitionLauncher {

    public static final Object LOCK = new Object();
    /**
     * Request kept between launchProjectionCore and completePending; every read and write here
     * goes through LOCK.
     */
    public static LaunchRequest pendingRequest;

    static {
        // Registered once, when this class is first initialized; on capture stop it drops the
        // pending request, stops the active plugin and hands ActionTracker::stop to the
        // dispatcher's runOnMain.
        ScreenCaptureController.setCallback(new ScreenCaptureController.ProjectionCallback() {
            @Override
            public void onStopped() {
                resetState();
                PluginRegistry.getInstance().stopActivePlugin();
                new GameSessionShutdown.ThreadDispatcher().runOnMain(ActionTracker::stop);
            }
        });
    }

    public static void resetState() {
        clearPendingRequest();
    }

    /**
     * Returns true when overlays are already allowed; otherwise it shows a toast, opens the
     * overlay-permission settings screen for this package and returns false, so the launch stops
     * and must be started again after the user grants it.
     */
    public static boolean ensureOverlayPermission(Activity activity) {
        if (Settings.canDrawOverlays(activity)) {
            return true;
        }

        ToastUtil.show("请开启悬浮窗权限");
        activity.startActivity(
                new Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName()))
        );
        return false;
    }

    public static void clearPendingRequest() {
        synchronized (LOCK) {
            pendingRequest = null;
        }
    }

    /**
     * A null request gives null, and a package TftPlugin does not support keeps its own seasonMode
     * unchanged. isTftPackage is only checked for supported packages, and the rest of those get
     * the mode chosen by ModelPathResolver from seasonMode and the isDisabled flag.
     */
    public static String resolveSeasonMode(LaunchRequest request) {
        if (request == null) {
            return null;
        }
        if (!TftPlugin.isSupportedPackage(request.gamePackage)) {
            return request.seasonMode;
        }
        if (TftPlugin.isTftPackage(request.gamePackage)) {
            return "";
        }

        return ModelPathResolver.resolve(
                request.seasonMode,
                TftAssistantReplies.isDisabled(request.appContext)
        ).mode;
    }

    /**
     * The request is read under LOCK but startRecognition runs outside it, and the request stays
     * pending; without a request, the result is true only for an active TelemetrySink plugin, and
     * otherwise an error is logged and false returned.
     */
    public static boolean isRecognitionActive(Context context) {
        LaunchRequest request;
        synchronized (LOCK) {
            request = pendingRequest;
        }
        if (request != null) {
            return startRecognition(request);
        }
        if (PluginRegistry.getInstance().getActivePlugin() instanceof TelemetrySink) {
            return true;
        }
        AppLogger.error(
                "RecognitionLauncher",
                "Projection service has no pending request and no active plugin"
        );
        return false;
    }

    public static ScopeKey createMemoryScope(LaunchRequest request, String resolvedSeasonMode) {
        // A null request passes a null package to ScopeKey.forGame.
        return ScopeKey.forGame(request == null ? null : request.gamePackage, resolvedSeasonMode);
    }

    public static void completePending() {
        final LaunchRequest request;

        // Taking and clearing in one locked step means that if two callers race, only one of them
        // gets the request.
        synchronized (LOCK) {
            request = pendingRequest;
            pendingRequest = null;
        }

        if (request == null) {
            return;
        }

        // Overlay mode is set first, then the restoreSession, resetPlugin and resetHandler steps
        // run in that order; resetHandler is only posted to the main handler, so an exception it
        // throws later is not caught here.
        try {
            ActionTracker.setOverlayMode(request.overlayMode);
            if (request.restoreSession) {
                RtcManager.startContinuousGame(request.appContext);
            }
            if (request.resetPlugin) {
                ActionTracker.resetPlugin();
            }
            if (request.resetHandler) {
                AppExecutors.mainHandler.post(ActionTracker::resetHandler);
            }
        } catch (RuntimeException e) {
            ActionTracker.stop();
            ActionTracker.release();
            ToastUtil.show("");
        }
    }

    public static void cancelPending() {
        clearPendingRequest();
    }

    /**
     * Early returns happen in this order: null request, blank season mode for the one hard-coded
     * package, unregistered package, then an unavailable model for supported packages; each comes
     * before asset selection, memory scope setup or any plugin change.
     */
    public static boolean startRecognition(LaunchRequest request) {
        if (request == null) {
            return false;
        }
        // Example: a season mode of "  " trims to empty, so that package is refused just as for
        // null.
        if ("com.tencent.jkchess".equals(request.gamePackage)
                && (request.seasonMode == null || request.seasonMode.trim().isEmpty())) {
            AppLogger.error(
                    "RecognitionLauncher",
                    "Cannot start domestic TFT recognition without an explicit season mode."
            );
            return false;
        }
        if (!PluginRegistry.getInstance().isRegistered(request.gamePackage)) {
            AppLogger.error(
                    "RecognitionLauncher",
                    "Cannot start recognition: unregistered package=" + request.gamePackage
            );
            return false;
        }

        String resolvedSeasonMode = resolveSeasonMode(request);
        // For supported packages the model is resolved from the already resolved mode, and an
        // unavailable model returns false before the request is changed.
        if (TftPlugin.isSupportedPackage(request.gamePackage)) {
            boolean englishMode = TftAssistantReplies.isDisabled(request.appContext);
            BuildInfo resolved = ModelPathResolver.resolve(
                    resolvedSeasonMode,
                    englishMode
            );
            if (!resolved.available) {
                AppLogger.warning(
                        "RecognitionLauncher",
                        "Cannot start TFT recognition: model is unavailable for mode=" + resolved.mode
                );
                return false;
            }
            // The resolved mode is written back, so LaunchRecorder and later readers of the
            // request see it; this is why seasonMode is the only non-final field of LaunchRequest.
            request.seasonMode = resolvedSeasonMode;
            AppConfig.selectAssets(
                    resolvedSeasonMode,
                    request.gamePackage,
                    englishMode
            );
            AppLogger.info(
                    "RecognitionLauncher",
                    "TFT recognition assets selected: uiLanguage="
                            + (englishMode ? "" : "")
                            + ", package=" + request.gamePackage
                            + ", stage2=" + resolved.modelFile
                            + ", lineupsDir=" + resolved.lineupsDir
                            + ", heroClasses=" + resolved.heroClasses
            );
        }
        // The memory scope is keyed by package and resolved mode, is observed on the current
        // MediaProjectionService, and the package's API client is warmed before the plugin starts.
        ScopeKey memoryScope = createMemoryScope(request, resolvedSeasonMode);
        PlatformMemoryFlow.observeSession(MediaProjectionService.current(), memoryScope);
        AppLogger.info(
                "RecognitionLauncher",
                "memory scope selected: source=recognition_start"
                        + ", gamePackage=" + request.gamePackage
                        + ", scopeId=" + memoryScope.toScopeId()
        );
        ApiClientFactory.warmUpClient(request.gamePackage);

        PluginRegistry registry = PluginRegistry.getInstance();
        GamePlugin plugin = registry.getActivePlugin();
        boolean started;
        // Switching is used only when the active plugin is a TftPlugin, the package is supported
        // and its config differs from AppConfig.currentBuildInfo(); every other case uses
        // startPlugin.
        if (plugin instanceof TftPlugin
                && TftPlugin.isSupportedPackage(request.gamePackage)
                && !((TftPlugin) plugin).isSameConfig(AppConfig.currentBuildInfo())) {
            started = registry.switchPlugin(request.gamePackage, request.appContext);
        } else {
            started = registry.startPlugin(request.gamePackage, request.appContext);
        }
        // Only a successful start is recorded, using the ModelSession display name, or the package
        // name when there is no session, together with the possibly resolved seasonMode.
        if (started) {
            ModelSession info = PluginRegistry.getInstance().getWindowInfo(request.gamePackage);
            LaunchRecorder.recordLaunch(
                    request.appContext,
                    info == null ? request.gamePackage : info.getDisplayName(),
                    request.seasonMode
            );
        }
        return started;
    }

    public static boolean launchProjection(
            Activity activity,
            boolean resetPlugin,
            boolean resetHandler,
            String gamePackage,
            String seasonMode,
            boolean overlayMode
    ) {
        // Uses restoreSession false and does not skip preparation.
        return launchProjectionWithFlags(
                activity,
                resetPlugin,
                resetHandler,
                gamePackage,
                seasonMode,
                overlayMode,
                false
        );
    }

    public static boolean launchProjectionWithFlags(
            Activity activity,
            boolean resetPlugin,
            boolean resetHandler,
            String gamePackage,
            String seasonMode,
            boolean overlayMode,
            boolean restoreSession
    ) {
        // Lets the caller set restoreSession while still going through preparation.
        return launchProjectionCore(
                activity,
                resetPlugin,
                resetHandler,
                gamePackage,
                seasonMode,
                overlayMode,
                restoreSession,
                false
        );
    }

    public static boolean launchProjectionSkipPrep(
            Activity activity,
            boolean resetPlugin,
            boolean resetHandler,
            String gamePackage,
            String seasonMode,
            boolean overlayMode,
            boolean restoreSession
    ) {
        // Same as launchProjectionWithFlags but with skipPrep true, so ModelPreparationActivity is
        // bypassed.
        return launchProjectionCore(
                activity,
                resetPlugin,
                resetHandler,
                gamePackage,
                seasonMode,
                overlayMode,
                restoreSession,
                true
        );
    }

    public static boolean launchProjectionCore(
            Activity activity,
            boolean resetPlugin,
            boolean resetHandler,
            String gamePackage,
            String seasonMode,
            boolean overlayMode,
            boolean restoreSession,
            boolean skipPrep
    ) {
        if (activity == null) {
            return false;
        }

        // When preparation is not skipped and launchWithOptions returns true, this launch ends
        // with false; all options, restoreSession included, were passed to that call.
        if (!skipPrep
                && ModelPreparationActivity.launchWithOptions(
                activity,
                resetPlugin,
                resetHandler,
                gamePackage,
                seasonMode,
                overlayMode,
                restoreSession,
                null
        )) {
            return false;
        }

        if (!ensureOverlayPermission(activity)) {
            return false;
        }

        // The request holds the application context rather than the Activity.
        LaunchRequest request = new LaunchRequest(
                activity.getApplicationContext(),
                resetPlugin,
                resetHandler,
                gamePackage,
                seasonMode,
                overlayMode,
                restoreSession
        );

        // A start while capture is already starting or running returns false before pendingRequest
        // is touched, so the current session keeps its request.
        if (ScreenCaptureController.isCapturing()) {
            AppLogger.info(
                    "RecognitionLauncher",
                    "Projection is already starting or running; keep current session and skip duplicate start."
            );
            return false;
        }

        // Stored before startRecognition and requestCapture so that isRecognitionActive and
        // completePending, which read it, can find it during startup.
        synchronized (LOCK) {
            pendingRequest = request;
        }
        MediaProjectionService.launchSource = 1;

        // On failure the pending request is cleared and the active plugin stopped, so nothing from
        // this attempt remains; a toast is shown.
        if (!startRecognition(request)) {
            clearPendingRequest();
            PluginRegistry.getInstance().stopActivePlugin();
            ToastUtil.show("");
            return false;
        }

        boolean requested;
        // A thrown RuntimeException gets the same cleanup and is then rethrown to the caller; a
        // false result gets the cleanup without a toast.
        try {
            requested = ScreenCaptureController.requestCapture(activity);
        } catch (RuntimeException e) {
            clearPendingRequest();
            PluginRegistry.getInstance().stopActivePlugin();
            throw e;
        }
        if (!requested) {
            clearPendingRequest();
            PluginRegistry.getInstance().stopActivePlugin();
            return false;
        }

        // Success leaves the request pending for completePending to consume.
        return true;
    }

    /**
     * Launch options passed from launchProjectionCore through to completePending; every field is
     * final except seasonMode, which startRecognition replaces with the resolved mode.
     */
    public static final class LaunchRequest {
        public final Context appContext;
        public final boolean resetPlugin;
        public final boolean resetHandler;
        public final String gamePackage;
        public String seasonMode;
        public final boolean overlayMode;
        public final boolean restoreSession;

        public LaunchRequest(
                Context appContext,
                boolean resetPlugin,
                boolean resetHandler,
                String gamePackage,
                String seasonMode,
                boolean overlayMode,
                boolean restoreSession
        ) {
            this.appContext = appContext;
            this.resetPlugin = resetPlugin;
            this.resetHandler = resetHandler;
            this.gamePackage = gamePackage;
            this.seasonMode = seasonMode;
            this.overlayMode = overlayMode;
            this.restoreSession = restoreSession;
        }
    }
}
