package unnamed;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.cyrato.gameskill.App;

/**
 * The overlay windows over a game: the floating push-to-talk button (the game start view) and the
 * active game's panel (the projection view, the panel class of its ModelSession). Also keeps the
 * capture scale the test screen picks.
 */
public final class ActionTracker {
    private static final String TAG = "ActionTracker";

    public static float scaleRatio = 0.5f;
    public static boolean overlayMode;
    public static long lastClickAt;
    public static FloatingPushToTalkView gameStartView;
    public static View projectionView;

    private ActionTracker() {
    }

    public static boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static void setOverlayMode(boolean enabled) {
        overlayMode = enabled;
        if (enabled) {
            show();
        }
    }

    /** Shows the overlays when none is shown, else hides them. */
    public static void toggle(Context context) {
        if (gameStartView != null || projectionView != null) {
            stop();
        } else {
            show();
        }
    }

    public static void show() {
        Context context = App.getInstance();
        if (context == null || !hasOverlayPermission(context)) {
            return;
        }
        if (gameStartView == null) {
            gameStartView = new FloatingPushToTalkView(context);
            add(context, gameStartView, Gravity.START | Gravity.CENTER_VERTICAL);
        }
        if (projectionView == null) {
            PluginRegistry registry = PluginRegistry.getInstance();
            ModelSession session = registry.getWindowInfo(registry.activePackage);
            if (session != null && session.getPanelClass() != null) {
                try {
                    projectionView = (View) session.getPanelClass().getConstructor(Context.class).newInstance(context);
                    add(context, projectionView, Gravity.TOP | Gravity.END);
                    if (projectionView instanceof PanelContract) ((PanelContract) projectionView).showPanelAnimated();
                } catch (ReflectiveOperationException | RuntimeException e) {
                    AppLogger.error(TAG, "panel failed: " + session.getPanelClass().getSimpleName(), e);
                }
            }
        }
    }

    /** Shows the overlays again from scratch. */
    public static void reset() {
        stop();
        show();
    }

    public static void stop() {
        hideGameStartView();
        hideProjectionView();
        hideRuneOverlay();
    }

    /** Drops the panel of the previous plugin, so the next show builds the current plugin's one. */
    public static void resetPlugin() {
        hideProjectionView();
        if (overlayMode) {
            show();
        }
    }

    /** Brings the push-to-talk button back to its idle state. */
    public static void resetHandler() {
        if (gameStartView != null) {
            gameStartView.setState(FloatingPushToTalkView.State.IDLE);
        }
    }

    public static void release() {
        stop();
        overlayMode = false;
    }

    public static void onCaptureFailed() {
        release();
    }

    public static void recordClick() {
        lastClickAt = System.currentTimeMillis();
    }

    /** A tap without a drag ends the current click. */
    public static void dismiss() {
        lastClickAt = 0L;
    }

    public static void hideGameStartView() {
        remove(gameStartView);
        gameStartView = null;
    }

    public static void hideProjectionView() {
        remove(projectionView);
        projectionView = null;
    }

    /** No rune overlay is shown by this build; nothing to hide. */
    public static void hideRuneOverlay() {
    }

    private static void add(Context context, View view, int gravity) {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        try {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
        } catch (RuntimeException e) {
            AppLogger.error(TAG, "overlay failed", e);
        }
    }

    private static void remove(View view) {
        if (view != null && view.getParent() != null) {
            ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(view);
        }
    }
}
