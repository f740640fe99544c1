package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's feature switches from the settings drawer ("我的" page): RTC voice flow, LLM + TTS
 * flow, proactive tips and the locked switch, kept in SharedPreferences "gameSkill". Gemini serves
 * the LLM for an English UI, the backend (Doubao) LLM otherwise.
 */
public abstract class FeatureSwitches {
    private static final String PREFS = "gameSkill";

    public static volatile Context appContext;

    public static void init(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }

    public static boolean isGeminiEnabled() {
        Context context = appContext;
        return context != null && DeviceCapabilities.isEnglish(context);
    }

    public static boolean isRtcEnabled(Context context) {
        return prefs(context).getBoolean("rtc_flow_enabled", true);
    }

    public static void setRtcEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("rtc_flow_enabled", enabled).apply();
    }

    public static boolean isLlmTtsEnabled(Context context) {
        return prefs(context).getBoolean("llm_tts_flow_enabled", true);
    }

    public static void setLlmTtsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("llm_tts_flow_enabled", enabled).apply();
    }

    public static boolean isProactiveTipsEnabled(Context context) {
        return prefs(context).getBoolean("proactive_tips_enabled", true);
    }

    public static void setProactiveTipsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("proactive_tips_enabled", enabled).apply();
    }

    public static boolean isLockedEnabled(Context context) {
        return prefs(context).getBoolean("locked_enabled", true);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
