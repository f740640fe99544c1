/*
 * Gets the files a local LLM needs onto the device and reports where they ended up.
 * prepareLocalLlm drives the flow. It stops when the cloud audio pipeline is selected, installs
 * bundled assets, and finds a model directory through findModelDir. It then mirrors that directory
 * into files/llm with copyTree, writes a fixed HTP backend config there, and picks a runtime
 * directory with resolveRuntimeDir. Last, it unpacks the htp_config assets into the external cache
 * and selects a SoC-specific file by getHtpConfigName. configureNativeLibraryPaths is independent
 * of that flow and sets process environment variables that point native code at the APK library
 * dir and the staged cdsp folder.
 */
package com.cyrato.gameskill.llm;

import android.content.Context;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppLog;
import unnamed.AppLogger;
import unnamed.AudioRouting;
import unnamed.ErrorLog;
import unnamed.FileErrors;
import unnamed.LocalRtcAssetInstaller;

/**
 * Holds only static members; being abstract, it is never instantiated itself.
 */
public abstract class LocalLlmSetup {
    /**
     * Extra folder names under the external files directory that findModelDir tries, in array
     * order, after external llm and before files/llm.
     */
    public static final String[] MODEL_DIR_NAMES = {"qwen3_model", "qwen3_4b_model"};

    @NonNull
    public static String nativeLibraryPath(@NonNull final Context context) {
        // This directory is also the fallback runtime directory in resolveRuntimeDir when no
        // staged runtime exists.
        return new File(context.getApplicationInfo().nativeLibraryDir).getAbsolutePath();
    }

    public static void configureNativeLibraryPaths(@NonNull final Context context) {
        final String libraryPath = nativeLibraryPath(context);
        // Points at files/qnn_runtime/cdsp, the folder where QnnRuntimes stages the Skel libraries
        // it checks for.
        final String adspPath = new File(new File(context.getFilesDir(), "qnn_runtime"), "cdsp").getAbsolutePath();
        try {
            // With overwrite set to true, any earlier value in this process is replaced. Only code
            // that reads the variables afterwards sees the new paths.
            Os.setenv("ADSP_LIBRARY_PATH", adspPath, true);
            Os.setenv("LD_LIBRARY_PATH", libraryPath, true);
            AppLogger.info("GameSkillLocalLlm", "Configured native library paths: ADSP_LIBRARY_PATH=" + adspPath + ", LD_LIBRARY_PATH=" + libraryPath);
        } catch (final ErrnoException exception) {
            // A failing setenv is handed to ErrorLog.fail instead of being thrown to the caller.
            ErrorLog.fail("Failed to configure native library path.", exception);
        }
    }

    /**
     * Recursively copies assetPath to targetDir/assetPath, so the asset's relative nesting is
     * kept. An empty or null listing is treated as a single file and goes to copyAsset, which
     * overwrites without any freshness check. For example, "htp_config" holding a.json becomes
     * targetDir/htp_config/a.json.
     */
    public static void copyAssetTree(
            @NonNull final Context context,
            @NonNull final String assetPath,
            @NonNull final File targetDir
    ) throws IOException {
        final File target = new File(targetDir, assetPath);
        final String[] children = context.getAssets().list(assetPath);
        if (children == null || children.length == 0) {
            copyAsset(context, assetPath, target);
            return;
        }

        // The exists test comes first so an existing folder is not reported as a mkdirs failure.
        // When creation does fail, the return skips all children.
        if (!target.exists() && !target.mkdirs()) {
            FileErrors.fail("Failed to create ", target.getAbsolutePath());
            return;
        }

        for (final String child : children) {
            // Each child keeps its full asset path, so it lands at the same depth under targetDir.
            copyAssetTree(context, assetPath + "/" + child, targetDir);
        }
    }

    /**
     * Mirrors source into target recursively. It only adds or overwrites files and never deletes
     * target files that have no source counterpart.
     */
    public static void copyTree(@NonNull final File source, @NonNull final File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.exists() && !target.mkdirs()) {
                FileErrors.fail("Failed to create ", target.getAbsolutePath());
                return;
            }
            final File[] children = source.listFiles();
            if (children == null) {
                FileErrors.fail("Failed to list ", source.getAbsolutePath());
                return;
            }
            for (final File child : children) {
                copyTree(child, new File(target, child.getName()));
            }
            return;
        }

        // A file counts as current when the lengths match and the target is not older. For
        // example, a 10 MB source with mtime 100 is skipped if the target is 10 MB with mtime 100
        // or later.
        if (target.exists()
                && target.length() == source.length()
                && target.lastModified() >= source.lastModified()) {
            return;
        }

        final File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            FileErrors.fail("Failed to create ", parent.getAbsolutePath());
            return;
        }

        try (InputStream input = new FileInputStream(source);
             OutputStream output = new FileOutputStream(target)) {
            // A 1 MiB buffer is used for large model files.
            final byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
        // Copying the source timestamp lets the freshness test skip this file on the next run. An
        // interrupted copy leaves a shorter file, which fails the length test and is copied again.
        target.setLastModified(source.lastModified());
    }

    /**
     * Copies one asset to target, creating parent folders first. Any existing file is truncated
     * and rewritten every time.
     */
    public static void copyAsset(
            @NonNull final Context context,
            @NonNull final String assetPath,
            @NonNull final File target
    ) throws IOException {
        final File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            FileErrors.fail("Failed to create ", parent.getAbsolutePath());
            return;
        }

        try (InputStream input = context.getAssets().open(assetPath);
             OutputStream output = new FileOutputStream(target)) {
            final byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * True only when both genie_config.json and tokenizer.json exist in dir. A null dir gives
     * false.
     */
    public static boolean isModelDir(@Nullable final File dir) {
        return dir != null
                && new File(dir, "genie_config.json").exists()
                && new File(dir, "tokenizer.json").exists();
    }

    /**
     * This is a lighter test than QnnRuntimes.isRuntimeInstalled: it needs only these two
     * libraries to exist, without variant files or a non-empty check.
     */
    public static boolean isRuntimeDir(@Nullable final File dir) {
        return dir != null
                && new File(dir, "libQnnHtp.so").exists()
                && new File(dir, "libQnnSystem.so").exists();
    }

    /**
     * Throws IOException when no model directory is found or a copy fails. Each null return comes
     * right after a fail helper: cloud pipeline selected, no external cache directory, or the
     * chosen htp config file missing.
     */
    @Nullable
    public static LocalLlmPaths prepareLocalLlm(@NonNull final Context context) throws IOException {
        if (AudioRouting.isCloudPipeline(context)) {
            AppLog.fail("Local Qwen is disabled while the cloud audio pipeline is selected.");
            return null;
        }

        LocalRtcAssetInstaller.installBundledAssets(context);

        final File bundledModelDir = findModelDir(context);
        if (bundledModelDir == null) {
            final File externalFiles = context.getExternalFilesDir(null);
            final String expectedPath = externalFiles == null
                    ? "<external files unavailable>"
                    : new File(externalFiles, "llm").getAbsolutePath();
            // The message names only external llm and files/llm. The MODEL_DIR_NAMES folders that
            // findModelDir also searched are not listed.
            throw new IOException("Missing local LLM model. Expected "
                    + expectedPath
                    + " or "
                    + new File(context.getFilesDir(), "llm").getAbsolutePath()
                    + " with genie_config.json and tokenizer.json");
        }

        final File modelDir;
        final File internalModelDir = new File(context.getFilesDir(), "llm");
        // Both branches leave modelDir as files/llm. A directory found elsewhere, such as external
        // llm, is first synced into files/llm; when findModelDir already returned files/llm,
        // nothing is copied.
        if (!internalModelDir.getAbsolutePath().equals(bundledModelDir.getAbsolutePath())) {
            AppLogger.info("GameSkillLocalLlm", "Sync model dir " + bundledModelDir.getAbsolutePath() + " -> " + internalModelDir.getAbsolutePath());
            copyTree(bundledModelDir, internalModelDir);
            modelDir = internalModelDir;
        } else {
            AppLogger.info("GameSkillLocalLlm", "Internal model dir already prepared.");
            modelDir = internalModelDir;
        }

        // This is written after the sync, so a same-named file in the source folder cannot replace
        // it.
        writeHtpBackendConfig(modelDir);

        // resolveRuntimeDir falls back to the native library dir and never returns null, so
        // LocalLlmPaths receives a non-null runtimeDir.
        final File runtimeDir = resolveRuntimeDir(context);

        final File htpConfigCacheDir = context.getExternalCacheDir();
        if (htpConfigCacheDir == null) {
            AppLog.fail("External cache directory is unavailable.");
            return null;
        }
        final File htpConfigDir = new File(htpConfigCacheDir, "htp_config");
        // The asset tree is copied into the cache root, and it lands at cache/htp_config, which is
        // why htpConfigDir adds that segment. Since copyAsset always overwrites, every call
        // rewrites these files.
        copyAssetTree(context, "htp_config", htpConfigCacheDir);
        // On an unmapped SoC, getHtpConfigName supplies the 8 Elite file name, so this check fails
        // only if that asset itself is absent.
        final File htpConfigFile = new File(htpConfigDir, getHtpConfigName());
        if (!htpConfigFile.exists()) {
            FileErrors.fail("Missing htp config: ", htpConfigFile.getAbsolutePath());
            return null;
        }

        return new LocalLlmPaths(modelDir, runtimeDir, htpConfigFile);
    }

    @NonNull
    public static String getHtpConfigName() {
        // The table is rebuilt on every call, and lookup is an exact, case-sensitive key match.
        final Map<String, String> socToFile = new HashMap<>();
        socToFile.put("SM8750", "qualcomm-snapdragon-8-elite.json");
        socToFile.put("SM8850", "qualcomm-snapdragon-8-elite.json");
        socToFile.put("SM8950", "qualcomm-snapdragon-8-elite.json");
        socToFile.put("SM8975", "qualcomm-snapdragon-8-elite.json");
        socToFile.put("SM8650", "qualcomm-snapdragon-8-gen3.json");
        socToFile.put("QCS8550", "qualcomm-snapdragon-8-gen2.json");

        // Build.SOC_MODEL exists from API 31 (S). Older releases use Build.MODEL, which only hits
        // the table if it equals a key. For example, "SM8650" maps to the gen3 file, while
        // "SM8550" misses, logs a warning and gets the 8 Elite file.
        final String socModel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Build.SOC_MODEL
                : Build.MODEL;
        final String fileName = socToFile.get(socModel);
        if (fileName != null) {
            return fileName;
        }

        AppLogger.warning("GameSkillLocalLlm", "Unsupported SOC model " + socModel + ", falling back to Snapdragon 8 Elite config.");
        return "qualcomm-snapdragon-8-elite.json";
    }

    /**
     * The search order is external llm, then each MODEL_DIR_NAMES entry in array order, then
     * files/llm, and the first match wins. Returns null when the external files directory is
     * unavailable and files/llm does not match.
     */
    @Nullable
    public static File findModelDir(@NonNull final Context context) {
        final File internalDir = new File(context.getFilesDir(), "llm");

        final File externalFiles = context.getExternalFilesDir(null);
        if (externalFiles == null) {
            // Without external storage, only files/llm is checked, and nothing is logged.
            return isModelDir(internalDir) ? internalDir : null;
        }

        final File candidate = new File(externalFiles, "llm");
        if (isModelDir(candidate)) {
            AppLogger.info("GameSkillLocalLlm", "Using model dir " + candidate.getAbsolutePath());
            return candidate;
        }

        for (final String dirName : MODEL_DIR_NAMES) {
            final File legacyCandidate = new File(externalFiles, dirName);
            if (isModelDir(legacyCandidate)) {
                AppLogger.info("GameSkillLocalLlm", "Using legacy model dir " + legacyCandidate.getAbsolutePath());
                return legacyCandidate;
            }
        }

        if (isModelDir(internalDir)) {
            AppLogger.info("GameSkillLocalLlm", "Using internal model dir " + internalDir.getAbsolutePath());
            return internalDir;
        }

        return null;
    }

    @Nullable
    public static File resolveRuntimeDir(@NonNull final Context context) {
        // A runtime staged in files/qnn_runtime wins over the libraries packaged in the APK once
        // both core libraries exist there.
        final File downloadedDir = new File(context.getFilesDir(), "qnn_runtime");
        if (isRuntimeDir(downloadedDir)) {
            AppLogger.info("GameSkillLocalLlm", "Using staged runtime dir " + downloadedDir.getAbsolutePath());
            return downloadedDir;
        }

        final File nativeLibraryDir = new File(context.getApplicationInfo().nativeLibraryDir);
        AppLogger.info("GameSkillLocalLlm", "Using native library dir " + nativeLibraryDir.getAbsolutePath());
        return nativeLibraryDir;
    }

    /**
     * Rewrites htp_backend_ext_config.json in modelDir on every call with a fixed JSON: one
     * device, one core, perf_profile balanced. modelDir must already exist.
     */
    public static void writeHtpBackendConfig(@NonNull final File modelDir) throws IOException {
        final File backendConfigFile = new File(modelDir, "htp_backend_ext_config.json");
        final String backendConfig = "{\n"
                + "  \"devices\": [\n"
                + "    {\n"
                + "      \"cores\": [\n"
                + "        {\n"
                + "          \"perf_profile\": \"balanced\"\n"
                + "        }\n"
                + "      ]\n"
                + "    }\n"
                + "  ]\n"
                + "}\n";
        writeText(backendConfigFile, backendConfig);
        AppLogger.info("GameSkillLocalLlm", "Local LLM HTP backend config set to balanced without rpc_control_latency.");
    }

    /**
     * Writes text as UTF-8 and truncates any existing file. The parent folder is not created here.
     */
    public static void writeText(@NonNull final File target, @NonNull final String text) throws IOException {
        try (FileOutputStream output = new FileOutputStream(target)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Immutable result of prepareLocalLlm: the internal model dir, the runtime dir and the
     * SoC-specific htp config file in the external cache.
     */
    public static final class LocalLlmPaths {
        @NonNull
        public final File modelDir;
        @NonNull
        public final File runtimeDir;
        @NonNull
        public final File htpConfigFile;

        public LocalLlmPaths(
                @NonNull final File modelDir,
                @NonNull final File runtimeDir,
                @NonNull final File htpConfigFile
        ) {
            this.modelDir = modelDir;
            this.runtimeDir = runtimeDir;
            this.htpConfigFile = htpConfigFile;
        }
    }
}
