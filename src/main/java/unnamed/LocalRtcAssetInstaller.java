/*
 * Installs the model asset directories from the APK's assets into the app's files directory,
 * choosing runtime files and an LLM prefix that match the device's HTP architecture.
 * installBundledAssets is the entry point. Under INSTALL_LOCK it maps the SoC model to "V81" or
 * "V85", repairs an interrupted swap, and compares the "local_rtc_assets" SharedPreferences and
 * the bundled manifest with what is on disk. When a fresh install is needed, stageBundledAssets
 * copies every ASSET_DIRS entry into a staging directory and adjusts and verifies it there.
 * swapStagedAssets then renames the staged directories into place, keeping the old ones in a
 * backup directory for rollback. isAssetSetComplete is the shared completeness test used before
 * staging, on the staged copy and after recovery.
 */
package unnamed;

import android.os.Build;

public abstract class LocalRtcAssetInstaller
{
    /**
     * Listed in ASSET_FILES, but isAssetSetComplete also treats this entry as present when
     * hasMeloTtsModels finds both the melo_zh and melo_en files.
     */
    private static final String   MELO_TTS_FILE             = "tts/melo.64_bit.qnn_v2.44.0.qnn";
    private static final String   MANIFEST_ASSET_NAME       = "local_rtc_assets_manifest.json";
    /**
     * Lives inside filesDir. If it exists when installation starts, a swap was cut short, and
     * recoverInterruptedSwap acts on it. stageBundledAssets deletes it before each new staging
     * run.
     */
    private static final String   INTERRUPTED_BACKUP_DIR    = ".local_rtc_assets_backup";
    /**
     * Scratch directory inside filesDir that receives a full copy of ASSET_DIRS; it is wiped both
     * before and after each staging run.
     */
    private static final String   STAGING_DIR               = ".local_rtc_assets_staging";
    /**
     * Top-level directories that are copied, swapped and rolled back as a unit, in this order.
     * qnn_runtime is copied from an architecture-specific asset folder, not from one of the same
     * name.
     */
    public static final String[] ASSET_DIRS                 = {
        "zipformer",
        "whisper_base",
        "tts",
        "llm",
        "qnn_runtime"
    };
    /**
     * Relative paths that must all be non-empty files for isAssetSetComplete to pass. The
     * qnn_runtime/cdsp skel entry is written by copyTtsSkel during staging.
     */
    public static final String[] ASSET_FILES                = {
        "zipformer/encoder.bin",
        "zipformer/decoder.bin",
        "zipformer/joiner.bin",
        "zipformer/tokens.txt",
        "whisper_base/encoder.bin",
        "whisper_base/decoder.bin",
        "whisper_base/vocab.json",
        "whisper_base/added_tokens.json",
        MELO_TTS_FILE,
        "llm/genie_config.json",
        "llm/tokenizer.json",
        "qnn_runtime/libQnnHtp.so",
        "qnn_runtime/libQnnSystem.so",
        "qnn_runtime/cdsp/libtts_impl_skel.so"
    };
    /**
     * Each path is relative both to the qnn_runtime_v81 asset folder it is copied from and to the
     * qnn_runtime directory it lands in. A V85 install must contain all of them; a V81 install
     * never checks them.
     */
    public static final String[] DSP_COMPAT_FILES           = {
        "libQnnHtpV81CalculatorStub.so",
        "libQnnHtpV81Stub.so",
        "libQnnNetRunDirectV81Stub.so",
        "cdsp/libQnnHexagonSkel_dspApp.so",
        "cdsp/libqnnhtpv81.cat",
        "cdsp/libQnnHtpV81.so",
        "cdsp/libQnnHtpV81Skel.so",
        "cdsp/libQnnNetRunDirectV81Skel.so",
        "cdsp/libQnnSystem.so"
    };

    /**
     * Held for the whole check, stage and swap sequence in installBundledAssets, so concurrent
     * callers in the process cannot stage into or rename the same directories at the same time.
     */
    public static final java.lang.Object INSTALL_LOCK = new java.lang.Object();

    public static String getSocModel()
    {
        // Build.SOC_MODEL exists only from API 31 (VERSION_CODES.S). Older releases, or a null
        // value, fall back to Build.MODEL, which mapSocToHtpArch accepts only if it equals a
        // supported SoC string.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && android.os.Build.SOC_MODEL != null)
            return android.os.Build.SOC_MODEL;
        return android.os.Build.MODEL;
    }

    public interface ProgressListener
    {
        void onProgress(String message);
    }

    /**
     * Picks the escaped progress text for one ASSET_DIRS entry by exact name match. Any other
     * name, including null, gets the generic message at the end.
     */
    public static String getProgressMessage(String assetName)
    {
        if ("zipformer".equals(assetName))
            return "\u6b63\u5728\u91ca\u653e\u672c\u5730 ASR \u8d44\u6e90\u2026";
        if ("whisper_base".equals(assetName))
            return "\u6b63\u5728\u91ca\u653e\u82f1\u6587 ASR \u8d44\u6e90\u2026";
        if ("tts".equals(assetName))
            return "\u6b63\u5728\u91ca\u653e\u672c\u5730 TTS \u8d44\u6e90\u2026";
        if ("llm".equals(assetName))
            return "\u6b63\u5728\u91ca\u653e\u672c\u5730 LLM \u8d44\u6e90\uff0c\u8fd9\u4e00\u6b65\u65f6\u95f4\u4f1a\u66f4\u4e45\u2026";
        if ("qnn_runtime".equals(assetName))
            return "\u6b63\u5728\u91ca\u653e QNN runtime \u8d44\u6e90\u2026";
        return "\u6b63\u5728\u51c6\u5907\u672c\u5730\u8d44\u6e90\u2026";
    }

    /**
     * Mirrors assetPath into targetFile recursively. AssetManager.list gives a directory's
     * children, and a null or empty listing is taken to mean assetPath is a file, which is copied
     * as one. Child asset paths are joined with "/", as asset names use, while target paths use
     * File(parent, child).
     */
    public static void copyAssetTree(
        android.content.res.AssetManager assets,
        String assetPath,
        java.io.File targetFile
    )
        throws java.io.IOException
    {
        String[] children = assets.list(assetPath);
        if (children == null || children.length == 0)
        {
            copyAssetFile(assets, assetPath, targetFile);
            return;
        }

        // An existing directory is reused and any other contents are left in place; only a failure
        // to create the directory is reported.
        if (!targetFile.exists() && !targetFile.mkdirs()) {
            PathErrors.report("Failed to create directory: ", targetFile.getAbsolutePath());
            return;
        }

        for (String child : children)
            copyAssetTree(assets, assetPath + "/" + child, new java.io.File(targetFile, child));
    }

    /**
     * Streams one asset into targetFile. Missing parent directories are created first, and any
     * existing file at that path is truncated.
     */
    public static void copyAssetFile(
        android.content.res.AssetManager assets,
        String assetPath,
        java.io.File targetFile
    )
        throws java.io.IOException
    {
        java.io.File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs())
        {
            PathErrors.report("Failed to create parent directory: ", parent.getAbsolutePath());
            return;
        }

        try (java.io.InputStream input = assets.open(assetPath);
             java.io.FileOutputStream output = new java.io.FileOutputStream(targetFile))
        {
            // 1 MiB buffer. A read may return fewer bytes than the buffer holds, so only the first
            // read bytes of each chunk are written.
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1)
                output.write(buffer, 0, read);
            // Forces the written bytes to storage before the stream closes, so a staged file is on
            // disk before the directory rename that activates it.
            output.getFD().sync();
        }
    }

    /**
     * Same copy-and-sync loop as copyAssetFile, but reading from a file. It creates no
     * directories, so the caller must make sure the target's parent exists, as copyTtsSkel does.
     */
    public static void copyFile(java.io.File source, java.io.File target)
        throws java.io.IOException
    {
        try (java.io.InputStream input = new java.io.FileInputStream(source);
             java.io.FileOutputStream output = new java.io.FileOutputStream(target))
        {
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1)
                output.write(buffer, 0, read);
            output.getFD().sync();
        }
    }

    /**
     * Overlays the V81 DSP files onto an already copied runtime directory, copying each asset
     * qnn_runtime_v81/<path> to runtimeDir/<path>. For example, cdsp/libQnnHtpV81Skel.so becomes
     * runtimeDir/cdsp/libQnnHtpV81Skel.so, and copyAssetFile creates cdsp if needed.
     */
    public static void addV81DspCompatFiles(
        android.content.res.AssetManager assets,
        java.io.File runtimeDir
    )
        throws java.io.IOException
    {
        for (String relativePath : DSP_COMPAT_FILES)
        {
            copyAssetFile(assets,
                          "qnn_runtime_v81/" + relativePath,
                          new java.io.File(runtimeDir, relativePath));
        }
        AppLogger.info(
            "LocalRtcAssetInstaller",
            "Added V81 DSP compatibility files beside the V85 runtime for Melo/ASR."
        );
    }

    /**
     * A file that is already absent is not an error; only a failed delete of an existing file is
     * reported.
     */
    public static void removeUnusedFile(java.io.File file)
        throws java.io.IOException
    {
        if (file.exists() && !file.delete())
            ValueLogger.report("Failed to remove unused QNN runtime file: ", file);
    }

    /**
     * Same as the two-argument form with no listener, so progress goes only to the log.
     */
    public static void installBundledAssets(android.content.Context context)
        throws java.io.IOException
    {
        installBundledAssets(context, null);
    }

    /**
     * Deletes depth first so each directory is empty before its own delete; a null or missing path
     * is a no-op. If listFiles returns null, the children are skipped and the directory's own
     * delete is attempted anyway.
     */
    public static void deleteRecursively(java.io.File path)
        throws java.io.IOException
    {
        if (path == null || !path.exists())
            return;

        if (path.isDirectory())
        {
            java.io.File[] children = path.listFiles();
            if (children != null)
            {
                for (java.io.File child : children)
                    deleteRecursively(child);
            }
        }

        if (!path.delete())
            PathErrors.report("Failed to delete existing RTC asset path: ", path.getAbsolutePath());
    }

    /**
     * Every message is logged; the listener is optional and is called on the caller's thread.
     */
    public static void reportProgress(ProgressListener listener, String message)
    {
        AppLogger.info("LocalRtcAssetInstaller", message);
        if (listener != null)
            listener.onProgress(message);
    }

    /**
     * Reads the whole manifest asset into a UTF-8 string. A missing or unreadable manifest yields
     * null, which makes installBundledAssets skip the manifest comparison and take the externally
     * staged branch.
     */
    public static String readBundledManifest(android.content.Context context)
    {
        try (java.io.InputStream input = context.getAssets().open(MANIFEST_ASSET_NAME))
        {
            byte[] buffer = new byte[4096];
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            int read;
            while ((read = input.read(buffer)) != -1)
                output.write(buffer, 0, read);
            return new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
        catch (java.io.IOException e)
        {
            AppLogger.warning(
                "LocalRtcAssetInstaller",
                "Bundled RTC asset manifest is missing; falling back to file-existence check."
            );
            return null;
        }
    }

    /**
     * A null manifest counts as current, so the decision then rests on the files alone. Otherwise
     * the text must exactly equal the stored "asset_manifest", and a missing stored value never
     * matches.
     */
    public static boolean isManifestCurrent(android.content.SharedPreferences preferences, String manifest)
    {
        if (manifest == null)
            return true;
        return manifest.equals(preferences.getString("asset_manifest", null));
    }

    /**
     * Directories and zero-length files both count as absent, so a truncated or placeholder file
     * fails completeness.
     */
    public static boolean isNonEmptyFile(java.io.File file)
    {
        return file.isFile() && file.length() > 0;
    }

    /**
     * Copies tts/libtts_impl_skel.so to qnn_runtime/cdsp/libtts_impl_skel.so, the path ASSET_FILES
     * requires. It runs after the whole qnn_runtime tree is copied, so this copy is the one left
     * at that path.
     */
    public static void copyTtsSkel(java.io.File filesDir)
        throws java.io.IOException
    {
        java.io.File copiedSkel = new java.io.File(filesDir, "tts/libtts_impl_skel.so");
        java.io.File runtimeSkel = new java.io.File(filesDir, "qnn_runtime/cdsp/libtts_impl_skel.so");
        if (!copiedSkel.exists())
        {
            PathErrors.report("Missing TTS skel after asset copy: ", copiedSkel.getAbsolutePath());
            return;
        }

        java.io.File runtimeSkelParent = runtimeSkel.getParentFile();
        if (runtimeSkelParent != null && !runtimeSkelParent.exists() && !runtimeSkelParent.mkdirs())
        {
            PathErrors.report("Failed to create runtime skel directory: ", runtimeSkelParent.getAbsolutePath());
            return;
        }

        copyFile(copiedSkel, runtimeSkel);
    }

    /**
     * Passing ownerOnly=false grants read and execute to all users, not only the owner. Either
     * call failing throws; the directory flag only labels the message.
     */
    public static void setFastRpcPermissions(java.io.File path, boolean directory)
        throws java.io.IOException
    {
        boolean readable = path.setReadable(true, false);
        boolean executable = path.setExecutable(true, false);
        if (!readable || !executable)
            throw new java.io.IOException(
                "Failed to set FastRPC permissions on "
                    + path.getAbsolutePath()
                    + " (directory="
                    + directory
                    + ")"
            );
    }

    /**
     * Applies setFastRpcPermissions to the directory itself and then to every file and
     * subdirectory below it. A missing or unlistable directory is reported instead of walked.
     */
    public static void setPermissionsRecursively(java.io.File directory)
        throws java.io.IOException
    {
        if (directory == null || !directory.isDirectory())
        {
            ValueLogger.report("QNN runtime directory is missing: ", directory);
            return;
        }

        setFastRpcPermissions(directory, true);
        java.io.File[] children = directory.listFiles();
        if (children == null)
        {
            ValueLogger.report("Cannot enumerate QNN runtime directory: ", directory);
            return;
        }

        for (java.io.File child : children)
        {
            if (child.isDirectory())
                setPermissionsRecursively(child);
            else if (child.isFile())
                setFastRpcPermissions(child, false);
        }
    }

    /**
     * Keeps kv-slot-0 for V85 or kv-cache for V81 under llm/prefix and deletes the other one. For
     * example, "V81" keeps kv-cache.primary.qnn-htp and removes kv-slot-0.primary.qnn-htp. The
     * obsolete file is removed only after the selected one is confirmed non-empty.
     */
    public static void selectLlmPrefix(java.io.File filesDir, String htpArch)
        throws java.io.IOException
    {
        if (!"V81".equals(htpArch) && !"V85".equals(htpArch))
        {
            ValueErrors.report("Unsupported HTP architecture: ", htpArch);
            return;
        }

        String selectedPrefix = "V85".equals(htpArch)
            ? "llm/prefix/kv-slot-0.primary.qnn-htp"
            : "llm/prefix/kv-cache.primary.qnn-htp";
        String obsoletePrefix = "V85".equals(htpArch)
            ? "llm/prefix/kv-cache.primary.qnn-htp"
            : "llm/prefix/kv-slot-0.primary.qnn-htp";

        java.io.File selected = new java.io.File(filesDir, selectedPrefix);
        if (!isNonEmptyFile(selected))
        {
            FileErrors.report("Missing selected ", htpArch, " LLM prefix: ", selected);
            return;
        }

        removeUnusedFile(new java.io.File(filesDir, obsoletePrefix));
        AppLogger.info(
            "LocalRtcAssetInstaller",
            "Selected " + htpArch + " LLM prefix "
                + selected.getName() + "; removed the unused architecture prefix."
        );
    }

    /**
     * Renames weight_sharing_model_1_of_3.binpack through _3_of_3.binpack to the matching
     * .serialized.bin names, in index order. Any existing .serialized.bin is deleted first, so the
     * rename never has to replace a target. A missing packed file stops the loop, leaving earlier
     * indices already renamed.
     */
    public static void restoreLlmWeightNames(java.io.File llmDir)
        throws java.io.IOException
    {
        if (llmDir == null || !llmDir.isDirectory())
        {
            ValueLogger.report("LLM asset directory is missing: ", llmDir);
            return;
        }

        for (int index = 1; index <= 3; ++index)
        {
            java.io.File packedWeight = new java.io.File(
                llmDir,
                "weight_sharing_model_" + index + "_of_3.binpack"
            );
            java.io.File serializedWeight = new java.io.File(
                llmDir,
                "weight_sharing_model_" + index + "_of_3.serialized.bin"
            );
            if (!isNonEmptyFile(packedWeight))
            {
                PathErrors.report("Missing packed LLM weight: ", packedWeight.getAbsolutePath());
                return;
            }
            if (serializedWeight.exists() && !serializedWeight.delete())
            {
                PathErrors.report("Failed to replace LLM weight: ", serializedWeight.getAbsolutePath());
                return;
            }
            if (!packedWeight.renameTo(serializedWeight))
            {
                throw new java.io.IOException(
                    "Failed to restore LLM weight name: "
                        + packedWeight.getAbsolutePath() + " -> "
                        + serializedWeight.getAbsolutePath()
                );
            }
        }
    }

    /**
     * Activates the staged tree one ASSET_DIRS entry at a time: the active directory moves into
     * backupDir, then the staged one moves into its place. backupDir must not exist beforehand,
     * because mkdirs returns false for an existing directory; stageBundledAssets deletes it first.
     * The backup stays on disk until every entry has moved, which is what recoverInterruptedSwap
     * looks for.
     */
    public static void swapStagedAssets(
        java.io.File filesDir,
        java.io.File stagingDir,
        java.io.File backupDir
    )
        throws java.io.IOException
    {
        if (!backupDir.mkdirs())
        {
            PathErrors.report("Failed to create RTC asset backup directory: ", backupDir.getAbsolutePath());
            return;
        }

        java.util.List<String> movedAssetDirs = new java.util.ArrayList<>();
        try
        {
            for (String assetDir : ASSET_DIRS)
            {
                java.io.File active = new java.io.File(filesDir, assetDir);
                java.io.File staged = new java.io.File(stagingDir, assetDir);
                java.io.File backup = new java.io.File(backupDir, assetDir);
                // On a first install there is no active directory, so nothing is backed up for
                // that entry.
                if (active.exists() && !active.renameTo(backup))
                    throw new java.io.IOException(
                        "Failed to preserve existing RTC asset directory: "
                            + active.getAbsolutePath()
                    );
                if (!staged.renameTo(active))
                    throw new java.io.IOException(
                        "Failed to activate staged RTC asset directory: "
                            + staged.getAbsolutePath()
                    );
                // Recorded only after both renames succeed. An entry whose staged rename failed is
                // not listed, but its backup is still restored by the second loop of rollbackSwap.
                movedAssetDirs.add(assetDir);
            }
        }
        catch (java.io.IOException e)
        {
            // The partial swap is undone before rethrowing, so the caller sees the original
            // failure.
            rollbackSwap(filesDir, backupDir, movedAssetDirs);
            throw e;
        }

        // The new assets are already active here, so a failed backup cleanup is only logged.
        try
        {
            deleteRecursively(backupDir);
        }
        catch (java.io.IOException cleanupFailure)
        {
            AppLogger.warning(
                "LocalRtcAssetInstaller",
                "RTC asset swap completed but old backup cleanup failed: "
                    + cleanupFailure.getMessage()
            );
        }
    }

    /**
     * First deletes each directory named in movedAssetDirs, then moves back every backup whose
     * active slot is empty. Example: a failure on "tts" lists zipformer and whisper_base, which
     * are deleted and restored; tts was already backed up with no active copy, so it is restored
     * too; llm and qnn_runtime have no backup and are skipped. Failures are logged, never thrown.
     */
    public static void rollbackSwap(
        java.io.File filesDir,
        java.io.File backupDir,
        java.util.List<String> movedAssetDirs
    )
    {
        if (movedAssetDirs != null)
        {
            for (String assetDir : movedAssetDirs)
            {
                try
                {
                    deleteRecursively(new java.io.File(filesDir, assetDir));
                }
                catch (java.io.IOException cleanupFailure)
                {
                    AppLogger.warning(
                        "LocalRtcAssetInstaller",
                        "Failed to remove partial RTC asset directory during rollback: " + assetDir
                    );
                }
            }
        }

        for (String assetDir : ASSET_DIRS)
        {
            java.io.File backup = new java.io.File(backupDir, assetDir);
            java.io.File active = new java.io.File(filesDir, assetDir);
            // An active directory that still exists is never replaced by its backup.
            if (backup.exists() && !active.exists() && !backup.renameTo(active))
                AppLogger.warning(
                    "LocalRtcAssetInstaller",
                    "Failed to restore previous RTC asset directory: " + assetDir
                );
        }
    }

    /**
     * Acts only when the backup directory is left over. If the active set is incomplete, it moves
     * back each backed-up directory whose active copy is missing. If the set is then complete, the
     * backup is deleted; otherwise it is left for stageBundledAssets to clear. IOExceptions are
     * logged rather than thrown, so installation continues.
     */
    public static void recoverInterruptedSwap(android.content.Context context, String htpArch)
    {
        java.io.File filesDir = context.getFilesDir();
        java.io.File backupDir = new java.io.File(filesDir, INTERRUPTED_BACKUP_DIR);
        if (!backupDir.exists())
            return;

        try
        {
            if (!isAssetSetComplete(filesDir, htpArch))
            {
                for (String assetDir : ASSET_DIRS)
                {
                    java.io.File active = new java.io.File(filesDir, assetDir);
                    java.io.File backup = new java.io.File(backupDir, assetDir);
                    if (!active.exists() && backup.exists() && !backup.renameTo(active))
                        throw new java.io.IOException(
                            "Failed to restore interrupted RTC asset swap: " + assetDir
                        );
                }
            }

            if (isAssetSetComplete(filesDir, htpArch))
            {
                deleteRecursively(backupDir);
                AppLogger.info(
                    "LocalRtcAssetInstaller",
                    "Recovered or confirmed RTC assets after an interrupted directory swap."
                );
            }
            else
            {
                AppLogger.warning(
                    "LocalRtcAssetInstaller",
                    "Interrupted RTC asset backup is incomplete; a fresh staged install is required."
                );
            }
        }
        catch (java.io.IOException recoveryFailure)
        {
            AppLogger.warning(
                "LocalRtcAssetInstaller",
                "Could not recover interrupted RTC asset swap: " + recoveryFailure.getMessage()
            );
        }
    }

    /**
     * Builds a complete asset set in the staging directory and swaps it in only after
     * isAssetSetComplete passes on the staged copy. If copying or checking throws, the active
     * directories have not been touched.
     */
    public static void stageBundledAssets(
        android.content.Context context,
        String htpArch,
        ProgressListener progressListener
    )
        throws java.io.IOException
    {
        java.io.File filesDir = context.getFilesDir();
        java.io.File stagingDir = new java.io.File(filesDir, STAGING_DIR);
        java.io.File backupDir = new java.io.File(filesDir, INTERRUPTED_BACKUP_DIR);
        // Leftovers from an earlier run are removed first; swapStagedAssets needs backupDir not to
        // exist.
        deleteRecursively(stagingDir);
        deleteRecursively(backupDir);
        if (!stagingDir.mkdirs())
        {
            PathErrors.report("Failed to create RTC asset staging directory: ", stagingDir.getAbsolutePath());
            return;
        }

        try
        {
            for (String assetPath : ASSET_DIRS)
            {
                reportProgress(progressListener, getProgressMessage(assetPath));
                if ("qnn_runtime".equals(assetPath))
                {
                    // The runtime comes from an architecture-specific asset folder: "V85" gives
                    // qnn_runtime_v85, and V85 also gets the V81 compat files added beside it.
                    String arch = "qnn_runtime_" + htpArch.toLowerCase();
                    copyAssetTree(context.getAssets(),
                                  arch,
                                  new java.io.File(stagingDir, assetPath));
                    if ("V85".equals(htpArch))
                        addV81DspCompatFiles(context.getAssets(),
                                             new java.io.File(stagingDir, assetPath));
                }
                else
                {
                    copyAssetTree(context.getAssets(),
                                  assetPath,
                                  new java.io.File(stagingDir, assetPath));
                    // The packed weights are renamed right after the llm tree is copied, before
                    // anything checks for the .serialized.bin names.
                    if ("llm".equals(assetPath))
                        restoreLlmWeightNames(new java.io.File(stagingDir, assetPath));
                }
            }

            // Order matters: runtime and prefix selection prune files, and copyTtsSkel writes into
            // qnn_runtime/cdsp. Permissions are applied last so the copied skel is included.
            selectQnnRuntime(stagingDir, htpArch);
            selectLlmPrefix(stagingDir, htpArch);
            copyTtsSkel(stagingDir);
            setPermissionsRecursively(new java.io.File(stagingDir, "qnn_runtime"));

            if (!isAssetSetComplete(stagingDir, htpArch))
                throw new java.io.IOException("Bundled RTC asset staging is incomplete.");

            swapStagedAssets(filesDir, stagingDir, backupDir);
        }
        finally
        {
            // After a successful swap, every staged directory has been renamed away, so this
            // removes only the empty staging directory or a failed attempt's files.
            deleteRecursively(stagingDir);
        }
    }

    /**
     * Skips the cloud audio pipeline; otherwise, under INSTALL_LOCK, takes one of three paths. A
     * matching install (install_complete set, same architecture, files complete, manifest current)
     * only gets permissions and prefix reapplied. With no bundled manifest, complete files already
     * in filesDir are adopted. Otherwise a full staged install runs and the manifest is recorded.
     * Example: a stored installed_htp_arch of "V81" on a device now mapped to "V85" fails the
     * match and restages.
     */
    public static void installBundledAssets(
        android.content.Context context,
        ProgressListener progressListener
    )
        throws java.io.IOException
    {
        if (AudioRouting.isCloudPipeline(context))
        {
            AppLogger.info(
                "LocalRtcAssetInstaller",
                "Skip bundled local RTC asset installation for cloud audio pipeline."
            );
            return;
        }

        android.content.Context appContext = context.getApplicationContext();
        synchronized (INSTALL_LOCK)
        {
            String htpArch = getHtpArch();
            recoverInterruptedSwap(appContext, htpArch);
            android.content.SharedPreferences preferences = appContext.getSharedPreferences("local_rtc_assets", android.content.Context.MODE_PRIVATE);
            String bundledManifest = readBundledManifest(appContext);
            boolean assetSetMatchesManifest =
                preferences.getBoolean("install_complete", false)
                    && htpArch.equals(preferences.getString("installed_htp_arch", null))
                    && isAssetSetComplete(appContext.getFilesDir(), htpArch)
                    && isManifestCurrent(preferences, bundledManifest);
            if (assetSetMatchesManifest)
            {
                // Permissions and prefix selection are reapplied even when nothing is copied.
                setPermissionsRecursively(new java.io.File(appContext.getFilesDir(), "qnn_runtime"));
                selectLlmPrefix(appContext.getFilesDir(), htpArch);
                return;
            }

            if (bundledManifest == null)
            {
                if (!isAssetSetComplete(appContext.getFilesDir(), htpArch))
                    throw new java.io.IOException(
                        "This APK has no bundled local RTC assets and no complete externally staged assets were found."
                    );

                setPermissionsRecursively(new java.io.File(appContext.getFilesDir(), "qnn_runtime"));
                selectLlmPrefix(appContext.getFilesDir(), htpArch);
                // Marks the external set as installed and drops any stored manifest, so a later
                // APK that bundles a manifest will not match and will restage.
                preferences.edit()
                           .putBoolean("install_complete", true)
                           .putString("installed_htp_arch", htpArch)
                           .remove("asset_manifest")
                           .apply();
                AppLogger.info(
                    "LocalRtcAssetInstaller",
                    "Using externally staged local RTC assets."
                );
                return;
            }

            AppLogger.info(
                "LocalRtcAssetInstaller",
                "Installing bundled RTC assets into " + appContext.getFilesDir().getAbsolutePath()
            );

            reportProgress(progressListener, "\u6b63\u5728\u51c6\u5907\u672c\u5730\u8bed\u97f3\u4e0e\u6a21\u578b\u8d44\u6e90\uff0c\u9996\u6b21\u542f\u52a8\u8bf7\u52ff\u64cd\u4f5c\u754c\u9762\u3002");

            // Preferences are written only after staging and swapping return without an exception,
            // so a failed install is attempted again on the next call. apply writes them
            // asynchronously.
            stageBundledAssets(appContext, htpArch, progressListener);
            android.content.SharedPreferences.Editor editor = preferences.edit()
                       .putBoolean("install_complete", true)
                       .putString("installed_htp_arch", htpArch);
            editor.putString("asset_manifest", bundledManifest);
            editor.apply();
            reportProgress(progressListener, "\u672c\u5730\u8d44\u6e90\u51c6\u5907\u5b8c\u6210\uff0c\u6b63\u5728\u8fdb\u5165\u5e94\u7528\u3002");
        }
    }

    /**
     * Both language-specific melo models must be non-empty; one alone is not enough.
     */
    public static boolean hasMeloTtsModels(java.io.File filesDir)
    {
        java.io.File chinese = new java.io.File(filesDir, "tts/melo_zh.64_bit.qnn_v2.44.0.qnn");
        java.io.File english = new java.io.File(filesDir, "tts/melo_en.64_bit.qnn_v2.44.0.qnn");
        return isNonEmptyFile(chinese) && isNonEmptyFile(english);
    }

    /**
     * Checks, in order: every ASSET_FILES entry, with the melo pair able to stand in for
     * MELO_TTS_FILE; the architecture's stub and skel (V81 needs qnn_runtime/libQnnHtpV81Stub.so
     * and qnn_runtime/cdsp/libQnnHtpV81Skel.so); all DSP_COMPAT_FILES for V85; and the selected
     * LLM prefix. Returns false at the first miss, or for a null filesDir.
     */
    public static boolean isAssetSetComplete(java.io.File filesDir, String htpArch)
    {
        if (filesDir == null)
            return false;

        for (String assetFile : ASSET_FILES)
        {
            java.io.File file = new java.io.File(filesDir, assetFile);
            boolean complete = (file.isFile() && file.length() > 0)
                || (MELO_TTS_FILE.equals(assetFile) && hasMeloTtsModels(filesDir));
            if (!complete)
                return false;
        }

        String htpStub = "qnn_runtime/libQnnHtp" + htpArch + "Stub.so";
        String htpSkel = "qnn_runtime/cdsp/libQnnHtp" + htpArch + "Skel.so";
        if (!isNonEmptyFile(new java.io.File(filesDir, htpStub))
            || !isNonEmptyFile(new java.io.File(filesDir, htpSkel)))
            return false;

        if ("V85".equals(htpArch))
        {
            for (String compatFile : DSP_COMPAT_FILES)
            {
                if (!isNonEmptyFile(new java.io.File(filesDir, "qnn_runtime/" + compatFile)))
                    return false;
            }
        }

        String selectedPrefix = "V85".equals(htpArch)
            ? "llm/prefix/kv-slot-0.primary.qnn-htp"
            : "llm/prefix/kv-cache.primary.qnn-htp";
        return isNonEmptyFile(new java.io.File(filesDir, selectedPrefix));
    }

    public static String getHtpArch()
    {
        return mapSocToHtpArch(getSocModel());
    }

    /**
     * Trims the input and compares case-insensitively, so " sm8850 " maps to V81; null becomes the
     * empty string. Any other model is passed to MessageErrors.report, followed by a null return.
     */
    public static String mapSocToHtpArch(String socModel)
    {
        String normalized = socModel == null ? "" : socModel.trim();
        if ("SM8850".equalsIgnoreCase(normalized))
            return "V81";

        if ("SM8975".equalsIgnoreCase(normalized))
            return "V85";

        MessageErrors.report("Unsupported SoC model: ", normalized,
                             "; supported models are SM8850 and SM8975");
        return null;
    }

    /**
     * For V81 it deletes the V85 stub and skel from qnn_runtime. For V85 nothing is removed,
     * because the V81 compat files staged beside it are also required.
     */
    public static void selectQnnRuntime(java.io.File filesDir, String htpArch)
        throws java.io.IOException
    {
        java.io.File runtimeDir = new java.io.File(filesDir, "qnn_runtime");
        if (!"V81".equals(htpArch) && !"V85".equals(htpArch))
        {
            ValueErrors.report("Unsupported HTP architecture: ", htpArch);
            return;
        }

        if ("V81".equals(htpArch))
        {
            removeUnusedFile(new java.io.File(runtimeDir, "libQnnHtpV85Stub.so"));
            removeUnusedFile(new java.io.File(runtimeDir, "cdsp/libQnnHtpV85Skel.so"));
        }
        AppLogger.info(
            "LocalRtcAssetInstaller",
            "Selected QNN HTP runtime " + htpArch + " for SoC " + getSocModel()
        );
    }
}
