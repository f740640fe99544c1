/*
 * Tears down a game session in two batches: view-hiding steps go through the dispatcher's
 * main-thread path, and prompt, pipeline, benchmark and capture teardown go through its background
 * path. ShutdownActions abstracts the individual steps and ShutdownDispatcher abstracts threading,
 * so DirectDispatcher can run everything inline on the calling thread. Each step is wrapped by
 * runSafely, so a failing step is logged and the rest of its batch still runs.
 */
package unnamed;

import android.os.Looper;

import com.example.rtczipformer.LocalPromptSpeaker;
import com.cyrato.gameskill.service.MediaProjectionService;

public abstract class GameSessionShutdown {

    public interface ShutdownActions {
        void cancelLocalPrompt();

        void disableProjectionBenchmark();

        void hideGameStartView();

        void hideProjectionView();

        void hideRuneOverlay();

        void resetSessionState();

        void stopProjection();
    }

    public interface ShutdownDispatcher {
        void runOnBackground(Runnable runnable);

        void runOnMain(Runnable runnable);
    }

    /**
     * Implementation that forwards each step to the app's static controllers.
     */
    public static final class DefaultShutdownActions implements ShutdownActions {
        @Override
        public void cancelLocalPrompt() {
            LocalPromptSpeaker.cancelPrompt();
            LocalPromptSpeaker.reset();
        }

        @Override
        public void disableProjectionBenchmark() {
            MediaProjectionService.disableBenchmark();
            // Disabling the benchmark also releases the model held under this key.
            ModelLoader.release("qnn_model1");
        }

        @Override
        public void hideGameStartView() {
            ActionTracker.hideGameStartView();
        }

        @Override
        public void hideProjectionView() {
            ActionTracker.hideProjectionView();
        }

        @Override
        public void hideRuneOverlay() {
            ActionTracker.hideRuneOverlay();
        }

        @Override
        public void resetSessionState() {
            RtcManager.stopPipeline();
        }

        @Override
        public void stopProjection() {
            ScreenCaptureController.stopCapture();
        }

        public DefaultShutdownActions() {
        }
    }

    /**
     * Runs both batches synchronously on the caller's thread, main batch first and background
     * batch second.
     */
    public static final class DirectDispatcher implements ShutdownDispatcher {
        @Override
        public void runOnBackground(Runnable runnable) {
            runnable.run();
        }

        @Override
        public void runOnMain(Runnable runnable) {
            runnable.run();
        }

        public DirectDispatcher() {
        }
    }

    public static final class ThreadDispatcher implements ShutdownDispatcher {
        @Override
        public void runOnBackground(Runnable runnable) {
            // The background batch is queued on the shared executor, so it may run before, after
            // or alongside the main-thread batch.
            AppExecutors.background.execute(runnable);
        }

        @Override
        public void runOnMain(Runnable runnable) {
            // On the main looper the batch runs inline with no posted hop; from any other thread
            // it is posted to the main handler.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run();
            } else {
                AppExecutors.mainHandler.post(runnable);
            }
        }

        public ThreadDispatcher() {
        }
    }

    /**
     * Throwables from the logger itself are also caught, so logging cannot make runSafely throw.
     */
    public static void logShutdownError(String actionName, Throwable th) {
        try {
            AppLogger.warning("GameSessionShutdown", "Floating hang-up shutdown action failed: " + actionName, th);
        } catch (Throwable ignored) {
        }
    }

    public static void runSafely(String actionName, Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable th) {
            logShutdownError(actionName, th);
        }
    }

    public static void runShutdownActions(ShutdownActions shutdownActions, ShutdownDispatcher shutdownDispatcher) {
        // A null actions object makes the call a no-op; a null dispatcher falls back to running
        // inline.
        if (shutdownActions == null) {
            return;
        }
        if (shutdownDispatcher == null) {
            shutdownDispatcher = new DirectDispatcher();
        }
        shutdownDispatcher.runOnMain(() -> {
            runSafely("hideProjectionView", shutdownActions::hideProjectionView);
            runSafely("hideRuneOverlay", () -> shutdownActions.hideRuneOverlay());
            runSafely("hideGameStartView", () -> shutdownActions.hideGameStartView());
        });
        // Steps in each batch run in the listed order: the local prompt is cancelled first and
        // capture is stopped last.
        shutdownDispatcher.runOnBackground(() -> {
            runSafely("cancelLocalPrompt", shutdownActions::cancelLocalPrompt);
            runSafely("", () -> shutdownActions.resetSessionState());
            runSafely("disableProjectionBenchmark", () -> shutdownActions.disableProjectionBenchmark());
            runSafely("stopProjection", () -> shutdownActions.stopProjection());
        });
    }

    public static void shutdownAll() {
        runShutdownActions(new DefaultShutdownActions(), new ThreadDispatcher());
    }
}
