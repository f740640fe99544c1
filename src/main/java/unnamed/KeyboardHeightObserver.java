package unnamed;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches an activity's window for the soft keyboard: after each layout it compares the visible
 * part of the window with the root view's height. A covered strip taller than 15% of the root
 * counts as the keyboard; the listener hears only changes.
 */
public final class KeyboardHeightObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface Listener {
        void onKeyboardHidden();

        void onKeyboardShown(int keyboardHeight);
    }

    public final View rootView;
    public final Rect visible = new Rect();
    public Listener listener;
    public int lastHeight = 0;

    public KeyboardHeightObserver(View rootView) {
        this.rootView = rootView;
    }

    public static KeyboardHeightObserver attach(Activity activity) {
        KeyboardHeightObserver observer = new KeyboardHeightObserver(activity.getWindow().getDecorView());
        observer.rootView.getViewTreeObserver().addOnGlobalLayoutListener(observer);
        return observer;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onGlobalLayout() {
        rootView.getWindowVisibleDisplayFrame(visible);
        int rootHeight = rootView.getHeight();
        int covered = rootHeight - visible.bottom;
        int height = covered > rootHeight * 0.15f ? covered : 0;
        if (height == lastHeight) {
            return;
        }
        lastHeight = height;
        if (listener == null) {
            return;
        }
        if (height == 0) {
            listener.onKeyboardHidden();
        } else {
            listener.onKeyboardShown(height);
        }
    }
}
