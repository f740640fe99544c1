/*
 * Maps a TFT season mode and a language flag to a BuildInfo that names the stage-2 model file, its
 * label asset, the lineup directory and other per-season asset paths. It also checks the packaged
 * assets to set the availability flags and load the label lines. resolve(Context) must run first
 * to store the application context. Until then isModelAvailable reports false and readLines
 * returns an empty array, so every BuildInfo comes out unavailable with no labels. defaultBuild
 * and getModes both go through resolve(String, boolean), taking the language from
 * AppConfig.isEnglish.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Resolves a TFT season mode and UI language to its BuildInfo (model files, asset paths, labels).
 * App.onCreate gives it the application context, which it needs to look into the assets.
 */
public final class ModelPathResolver {
    public static final String TAG = "ModelPathResolver";
    public static final List<String> MODES = Arrays.asList("s16", "s17", "s18");
    public static final String DEFAULT_MODE = "s18";

    /**
     * Volatile so a context stored by one thread is seen by threads that read it without a lock;
     * null until resolve(Context) runs.
     */
    public static volatile Context appContext;

    private ModelPathResolver() {
    }

    public static void resolve(Context context) {
        // Keeps the application context rather than the caller's, so the static field does not
        // hold an activity alive.
        appContext = context.getApplicationContext();
        // defaultBuild already probes the assets, so this must come after the context is stored.
        AppLogger.info(TAG, "default mode=" + DEFAULT_MODE + ", available=" + defaultBuild().available);
    }

    public static BuildInfo resolve(String mode, boolean english) {
        // A null mode becomes "", which is not in MODES and so falls back: " S17 " gives "s17"
        // with no fallback, while "s19" gives fallback=true and key "s18".
        String key = mode == null ? "" : mode.trim().toLowerCase(Locale.US);
        boolean fallback = !MODES.contains(key);
        if (fallback) {
            key = DEFAULT_MODE;
        }
        String variant = english ? "en" : "zh";
        String lineupsDir = "lineups_" + key + (english ? "_en" : "");
        // Only Chinese s18 gets its own file: ("s18", false) gives
        // "qnn_model2_s18_zh.serialized.bin", and ("s18", true) gives
        // "qnn_model2_s18.serialized.bin".
        String modelFile = "s18".equals(key) && !english
                ? "qnn_model2_s18_zh.serialized.bin" : "qnn_model2_" + key + ".serialized.bin";
        String heroClasses = "qnn_model/" + key + "_stage2_classes.txt";
        boolean available = isModelAvailable(modelFile);
        // Labels are reread on every call, so getModes opens three label assets.
        return new BuildInfo(key, key.toUpperCase(Locale.US), variant, key + "_" + variant, "",
                available, available, fallback, lineupsDir, "heroes.json", "hexes.json",
                "augments/" + key + "_augments.txt", key + "_" + variant + "_1", "_" + key + "_" + variant,
                modelFile, "qnn_model", 320, heroClasses, readLines(heroClasses));
    }

    public static BuildInfo defaultBuild() {
        return resolve(DEFAULT_MODE, AppConfig.isEnglish());
    }

    /** Every season mode in the current UI language, for the mode picker. */
    public static List<BuildInfo> getModes() {
        List<BuildInfo> modes = new ArrayList<>();
        for (String mode : MODES) {
            modes.add(resolve(mode, AppConfig.isEnglish()));
        }
        return modes;
    }

    public static boolean isModelAvailable(String modelFile) {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        if (CpuYoloInference.isModelAvailable(context, modelFile)) {
            return true;
        }
        try (InputStream ignored = context.getAssets().open("qnn_model/" + modelFile)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Each line is trimmed and blank lines stay as empty entries, so entry i is line i+1. A read
     * error logs a warning and returns whatever lines were read before it.
     */
    public static String[] readLines(String asset) {
        Context context = appContext;
        List<String> lines = new ArrayList<>();
        if (context == null) {
            return new String[0];
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(asset), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line.trim());
            }
        } catch (IOException e) {
            AppLogger.warning(TAG, "labels not found: " + asset);
        }
        return lines.toArray(new String[0]);
    }
}
