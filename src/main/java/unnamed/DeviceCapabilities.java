package unnamed;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The UI language and what the device is. The language rule is WeaponCodeManager's: a stored
 * "app_ui_language" wins, else the system region decides.
 */
public class DeviceCapabilities {

    /** Gives the context the chosen UI language, so resources are read in it. */
    public static Context wrapContext(Context base) {
        Locale locale = isEnglish(base) ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }

    public static boolean isEnglish(Context context) {
        return WeaponCodeManager.isEnglishUi(context);
    }

    /** "en" for an English UI, else "zh". */
    public static String getLanguage(Context context) {
        return isEnglish(context) ? "en" : "zh";
    }

    /** On-device ASR: Whisper Base for an English UI, Zipformer (Chinese) otherwise. */
    public static boolean isWhisperAsrSelected(Context context) {
        return isEnglish(context);
    }

    /** True when the device cannot run the on-device models (cloud pipeline or unsupported SoC/ABI). */
    public static boolean isBlocked(Context context) {
        return !com.cyrato.gameskill.modeldownload.DeviceSupport.detectSupport(context).supported;
    }

    /** A tablet layout: the smallest screen side is at least 600 dp. */
    public static boolean isTabletLayout(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** A watch (Wear OS) device. */
    public static boolean isWatch(Context context) {
        return context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_WATCH);
    }

    /** Error details (exception messages) are shown only in debuggable builds. */
    public static boolean shouldHideErrorDetails(Context context) {
        return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
