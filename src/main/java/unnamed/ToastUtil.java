package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cyrato.gameskill.App;

/**
 * Shows a short toast from any thread. A null or empty message shows nothing.
 */
public class ToastUtil {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(String message) {
        if (message == null || message.isEmpty() || App.getInstance() == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT).show();
        } else {
            mainHandler.post(() -> show(message));
        }
    }
}
