/*
 * Runs a floating overlay button whose touch stream drives both a push-to-talk session and window
 * dragging. handleTouch routes down, move and up events, a main-thread timer turns a held press
 * into startPtt, and a release or a drag past the touch slop ends the session through
 * stopRecording. Starting and stopping the RTC session run on one shared background thread, and
 * results come back to the main thread. There, sessionId, raised on each press and each stop, lets
 * stale results be dropped. Drag positions are clamped to the screen size from initScreenSize and
 * handed to the LayoutListener, and an orientation listener refreshes that size and re-clamps the
 * window when the device turns.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 悬浮的按住说话按钮：长按开始收音，松手停止，拖动可移动位置
public class FloatingPushToTalkView extends BaseOverlayView {

    /**
     * One daemon thread serves every instance, so a stop submitted after a start runs only after
     * that start returns, and the thread does not keep the process alive.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "gameskill-float-ptt");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Bound to the main looper so the hold timeout runs on the UI thread alongside the touch
     * handling that schedules and removes it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Runnable longPressRunnable = this::onHoldTimeout;

    /**
     * Current screen bounds in pixels, oriented as the display is now; the upper limit when
     * clamping the window position.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * 1 when initScreenSize last judged the display landscape, otherwise 0.
     */
    public int isLandscapeScreen;
    /**
     * Orientation last derived by the sensor callback, compared on each callback so work happens
     * only on a change.
     */
    public volatile boolean isLandscape;

    /**
     * Window origin captured at ACTION_DOWN; drag targets are this origin plus the pointer's raw
     * offset.
     */
    public int startX;
    public int startY;
    /**
     * Raw screen coordinates of the press, the reference for both the slop test and the drag
     * offset.
     */
    public float downRawX;
    public float downRawY;

    public int touchSlop;
    /**
     * Set once a move exceeds touchSlop on either axis during the current press; it turns the rest
     * of the gesture into a drag and blocks push-to-talk.
     */
    public boolean hasMoved;
    /**
     * Becomes true with the first drag; clampToScreen moves the window only once this is set.
     */
    public boolean dragActive;
    /**
     * True once the hold timer fired in this press; onPressUp uses it to tell a tap from a talk
     * release.
     */
    public boolean pttPending = false;
    /**
     * Mirrors whether the last applied start reported RTC busy, which makes stopRecording send a
     * stop.
     */
    public boolean listenRequested = false;
    /**
     * True from submitting a start until its result is applied or a stop runs, so a release during
     * a pending start still sends a stop.
     */
    public boolean startPending = false;
    /**
     * Generation counter raised by each press and each stop and captured by each start, so a start
     * whose number no longer matches is abandoned or its result ignored.
     */
    public volatile int sessionId = 0;

    public ValueAnimator animator;
    public LayoutListener layoutListener;
    private OrientationEventListener orientationEventListener;
    /**
     * Last applied visual state; setState skips work when asked for the same value.
     */
    public State state = State.IDLE;

    public FloatingPushToTalkView(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return LayoutResourceIds.FLOATING_PUSH_TO_TALK;
    }

    @Override
    public void setupAdapter(Context context) {
    }

    @Override
    public void bindListeners(Context context) {
        // 屏幕方向变化时重新计算屏幕尺寸并修正位置
        orientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // -1 is reported when the tilt gives no usable orientation, such as a device lying
                // flat; such readings and a detached view change nothing.
                if (!FloatingPushToTalkView.this.isAttachedToWindow() || orientation == -1) {
                    return;
                }
                // Angles 45–135 and 225–315 count as landscape, boundaries included: 90 is
                // landscape, while 10 or 180 are portrait.
                boolean isLandscapeNow = (orientation >= 45 && orientation <= 135) || (orientation >= 225 && orientation <= 315);
                // Only a flip between portrait and landscape refreshes the size and re-clamps, so
                // small tilts within one band do no work.
                if (isLandscapeNow != getLandscape(FloatingPushToTalkView.this)) {
                    setLandscape(FloatingPushToTalkView.this, isLandscapeNow);
                    refreshScreenSize(FloatingPushToTalkView.this, FloatingPushToTalkView.this.getContext());
                    refreshLayout(FloatingPushToTalkView.this);
                }
            }
        };
        // Without a usable sensor the listener stays disabled, and rotation is then only picked up
        // by the size refresh at each press.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
        ((FloatingPttBinding) binding).pttButton.setOnTouchListener((view, motionEvent) -> handleTouch(view, motionEvent));
    }

    @Override
    public void onInitialize(Context context) {
        // Platform distance in pixels that a pointer must exceed before a press counts as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        initScreenSize(context);
        setState(State.IDLE);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-enabled here because detaching disables it.
        if (orientationEventListener != null && orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
        setState(State.IDLE);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        // Removing the timer first keeps a late hold timeout from starting a session on a detached
        // view; the stop then ends any session without a toast.
        mainHandler.removeCallbacks(longPressRunnable);
        stopRecording(false);
        ((FloatingPttBinding) binding).pttButton.animate().cancel();
    }

    @Override
    public boolean performClick() {
        ActionTracker.recordClick();
        return super.performClick();
    }

    public void setLayoutListener(LayoutListener listener) {
        layoutListener = listener;
    }

    /**
     * Consumes every action so the button keeps the whole gesture; UP and CANCEL share one path so
     * a cancelled gesture still stops recording, and other actions are ignored.
     */
    public final boolean handleTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_MOVE) {
                onDragMove(view, event);
                return true;
            }
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return true;
            }
            onPressUp(view);
            return true;
        }
        onPressDown(event);
        return true;
    }

    public final void onPressDown(MotionEvent event) {
        // Screen size is refreshed on every press so clamping uses the current rotation even
        // without sensor updates.
        initScreenSize(getContext());
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        // Without window layout params the previous startX and startY are kept.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams windowParams = (WindowManager.LayoutParams) layoutParams;
            startX = windowParams.x;
            startY = windowParams.y;
        }
        hasMoved = false;
        pttPending = false;
        listenRequested = false;
        startPending = false;
        // Bumping the session here invalidates any start or result left over from the previous
        // press.
        sessionId++;
        setState(State.IDLE);
        setPressed(true);
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        // 按住 200ms 后视为长按，开始收音
        mainHandler.postDelayed(longPressRunnable, 200L);
    }

    public final void onDragMove(View view, MotionEvent event) {
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        // The slop test runs only until the first crossing; later moves go straight to
        // positioning.
        if (!hasMoved) {
            hasMoved = Math.abs(rawX - downRawX) > touchSlop || Math.abs(rawY - downRawY) > touchSlop;
            if (!hasMoved) {
                return;
            }
            // Starting a drag cancels the pending hold, stops any session silently and clears the
            // pressed look, so one press cannot both move and talk.
            dragActive = true;
            mainHandler.removeCallbacks(longPressRunnable);
            stopRecording(false);
            setPressed(false);
        }

        int offsetX = (int) (rawX - downRawX);
        int offsetY = (int) (rawY - downRawY);
        int targetX = startX + offsetX;
        int targetY = startY + offsetY;

        // Each axis keeps the view fully on screen: with screenWidth 1080 and a 200-pixel view,
        // targetX 950 becomes 880 and -30 becomes 0; a view wider than the screen is pinned to 0.
        int clampedX = Math.max(0, Math.min(targetX, screenWidth - view.getWidth()));
        int clampedY = Math.max(0, Math.min(targetY, screenHeight - view.getHeight()));

        // The view does not move itself; the new position takes effect only through the listener.
        if (layoutListener != null) {
            layoutListener.onPositionChanged(clampedX, clampedY);
        }
    }

    public final void onPressUp(View view) {
        setPressed(false);
        mainHandler.removeCallbacks(longPressRunnable);
        // A drag ends with a silent stop, a release before the hold timer fired is treated as a
        // click, and only a release after a hold stops with a toast.
        if (hasMoved) {
            stopRecording(false);
            return;
        }
        if (!pttPending) {
            performClick();
            return;
        }
        onPressUpRelease();
    }

    public final void onHoldTimeout() {
        pttPending = true;
        startPtt();
    }

    public final void startPtt() {
        Context appContext = getContext().getApplicationContext();
        // With RTC switched off the press ends in IDLE with a hint; the later release still calls
        // stopRecording, which then stops only if RTC reports busy.
        if (!FeatureSwitches.isRtcEnabled(appContext)) {
            setState(State.IDLE);
            ToastUtil.show("RTC 流程已关闭，请先到我的页面开启。");
            return;
        }
        // Read on the main thread before the handoff, so the worker compares against the press
        // that started it.
        int currentSessionId = sessionId;
        startPending = true;
        setState(State.PROCESSING);
        EXECUTOR.execute(() -> startRecognition(appContext, currentSessionId));
    }

    public final void startRecognition(Context context, int currentSessionId) {
        boolean isBusy = false;
        Throwable error = null;
        try {
            // Checked before starting and again after, because a release or drag may bump
            // sessionId while the start call runs; a start that finishes late is stopped again if
            // it left RTC busy.
            if (currentSessionId != sessionId) {
                return;
            }
            RtcManager.startPushToTalk(context);
            isBusy = RtcManager.isRtcBusy();
            if (currentSessionId != sessionId) {
                if (isBusy) {
                    RtcManager.stopPushToTalk();
                }
                return;
            }
        } catch (Throwable t) {
            // Failures are logged and carried to the main thread instead of escaping on the
            // worker.
            error = t;
            AppLogger.error("GameStartView", "Floating push-to-talk start failed", t);
        }
        boolean finalIsBusy = isBusy;
        Throwable finalError = error;
        // The early returns above post nothing, so only a start still current when it finished
        // reaches onStartResult.
        AppExecutors.mainHandler.post(() -> onStartResult(currentSessionId, finalIsBusy, finalError));
    }

    public final void onStartResult(int currentSessionId, boolean isBusy, Throwable error) {
        // The result is dropped when a newer press or stop has happened, the hold was never
        // confirmed, the gesture became a drag, or the view left the window.
        if (currentSessionId != sessionId || !pttPending || hasMoved || !isAttachedToWindow()) {
            return;
        }
        startPending = false;
        if (error != null) {
            listenRequested = false;
            setState(State.IDLE);
            ToastUtil.show("语音启动失败，请稍后重试");
            return;
        }
        // A start that succeeded but left RTC not busy stays in PROCESSING rather than LISTENING.
        listenRequested = isBusy;
        setState(isBusy ? State.LISTENING : State.PROCESSING);
        ToastUtil.show(listenRequested ? "正在听你说话" : "正在听您说话");
    }

    public final void onPressUpRelease() {
        stopRecording(true);
    }

    public final void stopRecording(boolean showToast) {
        // Bumping first makes any start still running on the worker see a mismatch and undo
        // itself.
        sessionId++;
        // Must be computed before the flags are cleared below; a stop is queued if a start is in
        // flight, a session was confirmed or RTC reports busy, and otherwise nothing is queued.
        boolean shouldStop = startPending || listenRequested || RtcManager.isRtcBusy();
        startPending = false;
        listenRequested = false;
        setState(State.IDLE);
        if (!shouldStop) {
            return;
        }
        if (showToast) {
            ToastUtil.show("已松手，停止收音");
        }
        // Queued on the same single thread as starts, so it runs after any start already
        // submitted.
        EXECUTOR.execute(() -> {
            try {
                RtcManager.stopPushToTalk();
            } catch (Throwable t) {
                AppLogger.error("GameStartView", "Floating push-to-talk stop failed", t);
            }
        });
    }

    public final void setState(State nextState) {
        // Without a binding the state field is not updated either, so a later call with the same
        // value still animates.
        if (nextState == null || binding == null) {
            return;
        }
        if (nextState == state) {
            return;
        }
        state = nextState;
        // PROCESSING shrinks the button to 94% at 84% opacity, LISTENING grows it to 108%, and
        // IDLE returns it to full size and opacity.
        float scale = 1.0f;
        float alpha = 1.0f;
        switch (nextState) {
            case LISTENING:
                scale = 1.08f;
                alpha = 1.0f;
                break;
            case PROCESSING:
                scale = 0.94f;
                alpha = 0.84f;
                break;
            case IDLE:
            default:
                scale = 1.0f;
                alpha = 1.0f;
                break;
        }
        ((FloatingPttBinding) binding).pttButton.animate().cancel();
        ((FloatingPttBinding) binding).pttButton.animate()
                .scaleX(scale)
                .scaleY(scale)
                .alpha(alpha)
                .setDuration(120L)
                .start();
    }

    public final void initScreenSize(Context context) {
        // Orientation comes from the system display metrics, while side lengths come from the real
        // display size, which includes system bars.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        Point point = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(point);
        // Sorting into long and short sides makes the result independent of how the real size is
        // reported; real 1080x2400 with metrics 2340x1080 gives a 2400x1080 screen.
        int maxSide = Math.max(point.x, point.y);
        int minSide = Math.min(point.x, point.y);
        boolean landscape = displayMetrics.widthPixels >= displayMetrics.heightPixels;
        if (landscape) {
            screenWidth = maxSide;
            screenHeight = minSide;
        } else {
            screenWidth = minSide;
            screenHeight = maxSide;
        }
        isLandscapeScreen = landscape ? 1 : 0;
        AppLogger.info("GameStartView", "initScreenSize sys=" + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels + " real=" + point.x + "x" + point.y + " -> screen=" + screenWidth + "x" + screenHeight);
    }

    /**
     * Re-clamps the current window position against the refreshed screen size after a rotation and
     * reports it to the listener.
     */
    public final void clampToScreen() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams windowParams = (WindowManager.LayoutParams) layoutParams;
            // Before the first drag the position is left as is and ActionTracker.dismiss() is
            // called instead.
            if (!dragActive) {
                ActionTracker.dismiss();
                return;
            }
            // Each axis is bounded by its own screen side, less the view size.
            windowParams.x = Math.max(0, Math.min(windowParams.x, screenWidth - getWidth()));
            windowParams.y = Math.max(0, Math.min(windowParams.y, screenHeight - getHeight()));
            if (layoutListener != null) {
                layoutListener.onPositionChanged(windowParams.x, windowParams.y);
            }
        }
    }

    /**
     * Static forwarders used by the orientation callback to reach the view's state.
     */
    public static void refreshLayout(FloatingPushToTalkView view) {
        view.clampToScreen();
    }

    public static void setLandscape(FloatingPushToTalkView view, boolean landscape) {
        view.isLandscape = landscape;
    }

    public static boolean getLandscape(FloatingPushToTalkView view) {
        return view.isLandscape;
    }

    public static void refreshScreenSize(FloatingPushToTalkView view, Context context) {
        view.initScreenSize(context);
    }

    /**
     * Visual states of the button; each maps to a scale and alpha in setState.
     */
    public enum State {
        IDLE,
        LISTENING,
        PROCESSING
    }

    /**
     * Receives the clamped window x and y in pixels from dragging and from re-clamping.
     */
    public interface LayoutListener {
        void onPositionChanged(int x, int y);
    }
}
