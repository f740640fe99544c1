package unnamed;

import android.content.Context;

/** The user's OCR switch from the home screen's drawer, kept in SharedPreferences "gameSkill". */
public abstract class OcrSettings {
    private static final String KEY = "ocr_enabled";

    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences("gameSkill", Context.MODE_PRIVATE).getBoolean(KEY, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("gameSkill", Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply();
    }
}
