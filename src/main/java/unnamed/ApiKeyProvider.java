package unnamed;

import android.content.Context;

/**
 * API Key 调度中心: hands the cloud keys of the signed-in user (from {@link CloudConfigManager}) to
 * the Gemini, Cartesia and Deepgram clients, and picks the engine and voice for a language.
 * A null language override means the app's UI language.
 */
public abstract class ApiKeyProvider {

    public static volatile Context appContext;

    public static void init(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }

    public static String getGeminiApiKey() {
        CloudConfigManager.CloudConfig config = CloudConfigManager.getConfig();
        return config == null ? null : config.getGeminiApiKey();
    }

    public static String getCartesiaApiKey() {
        CloudConfigManager.CloudConfig config = CloudConfigManager.getConfig();
        return config == null ? null : config.getCartesiaApiKey();
    }

    public static String getDeepgramApiKey() {
        CloudConfigManager.CloudConfig config = CloudConfigManager.getConfig();
        return config == null ? null : config.getDeepgramApiKey();
    }

    /** Chinese speech goes to Volcano (Doubao) ASR when the user's config carries Volcano keys. */
    public static boolean useDoubao(Context context, Boolean english) {
        if (isEnglish(context, english)) {
            return false;
        }
        CloudConfigManager.CloudConfig config = CloudConfigManager.getConfig();
        return config != null && config.isVolcanoComplete();
    }

    public static boolean useDoubaoTts(Context context, Boolean english) {
        return useDoubao(context, english);
    }

    public static ModelSelection resolveSelection(Context context, Boolean english) {
        return isEnglish(context, english) ? ModelSelection.ENGLISH : ModelSelection.CHINESE;
    }

    public static boolean isEnglish(Context context, Boolean english) {
        if (english != null) {
            return english;
        }
        Context ctx = context != null ? context : appContext;
        return ctx != null && DeviceCapabilities.isEnglish(ctx);
    }

    /**
     * modelName is the Gemini model, language and voiceId go to Cartesia, url is the Deepgram
     * language code.
     */
    public static final class ModelSelection {
        // The voice ids are the app's settings: the Cartesia voice each language is spoken with.
        public static final ModelSelection CHINESE =
                new ModelSelection("gemini-2.5-flash", "zh", "cartesia-voice-zh", "zh-CN");
        public static final ModelSelection ENGLISH =
                new ModelSelection("gemini-2.5-flash", "en", "cartesia-voice-en", "en");

        public final String modelName;
        public final String language;
        public final String voiceId;
        public final String url;

        public ModelSelection(String modelName, String language, String voiceId, String url) {
            this.modelName = modelName;
            this.language = language;
            this.voiceId = voiceId;
            this.url = url;
        }
    }
}
