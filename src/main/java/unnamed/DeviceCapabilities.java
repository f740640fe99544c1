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
}
