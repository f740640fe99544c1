/*
 * Copies a string to the system clipboard as a plain-text clip labelled "text", replacing the
 * current clip; when no clipboard service is returned, nothing happens.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Puts plain text on the system clipboard. */
public final class Clipboard {
    private Clipboard() {
    }

    public static void copy(Context context, String text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
}
