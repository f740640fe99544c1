package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;

/** Shows and hides the soft keyboard for a text field of an overlay panel. */
public final class DialogHelper {
    public static WeakReference<View> focusedView = new WeakReference<>(null);

    private DialogHelper() {
    }

    public static void showSoftInput(View view) {
        if (view == null) return;
        focusedView = new WeakReference<>(view);
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Hides the keyboard of the field last shown with showSoftInput. */
    public static void hideSoftInput() {
        View view = focusedView.get();
        if (view == null) return;
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }
}
