/*
 * Copies the QNN runtime libraries bundled in the APK into the app's files/qnn_runtime folder,
 * unless a complete copy is already there. verifyBaseRuntimeManifest picks the asset folder by the
 * device's variant, then reads and parses its manifest through readAssetText and Gson. Under a
 * shared lock, it asks isRuntimeInstalled whether the required non-empty files exist before
 * copying. Checked I/O exceptions surface without being declared, through sneakyThrow.
 */
package com.cyrato.gameskill.modeldownload;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import unnamed.AppLog;
import unnamed.LocalRtcAssetInstaller;

/**
 * Static helpers for the QNN runtime: checking the bundled manifest asset, staging the runtime it
 * lists into files/qnn_runtime, and checking the staged files there.
 */
public abstract class QnnRuntimes {
    /**
     * Held across the whole check-and-copy, so two threads never stage files at the same time.
     */
    public static final Object lock = new Object();
    public static final Gson gson = new Gson();

    public static void verifyBaseRuntimeManifest(
            @NonNull final Context context,
            @Nullable final DeviceSupport.SupportInfo support
    ) {
        if (support == null || !support.supported) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        // Only "V85" selects base_runtime_v85; every other variant, including null, uses the v81
        // assets.
        final String assetDir = "V85".equals(support.variant) ? "base_runtime_v85" : "base_runtime_v81";
        final String json = readAssetText(appContext.getAssets(), assetDir + "/base-runtime-manifest.json");
        RuntimeManifest manifest = null;
        try {
            // Gson returns null for empty input, and malformed JSON throws JsonParseException.
            // Both cases end in the invalid-manifest branch.
            manifest = gson.fromJson(json, RuntimeManifest.class);
        } catch (final JsonParseException e) {
            // Reported below as an invalid manifest.
        }
        if (manifest == null) {
            AppLog.fail("APK 基础 QNN runtime 清单非法");
        }
        // The runtime the APK bundles is staged into files/qnn_runtime unless it is already there. Each file is
        // written under a temporary name first, so an interrupted copy never counts as installed.
        synchronized (lock) {
            // Checked inside the lock, so a thread that waited sees the files the first thread
            // installed and skips the copy.
            if (isRuntimeInstalled(appContext, support)) {
                return;
            }
            final File dir = new File(appContext.getFilesDir(), "qnn_runtime");
            // Each manifest name is a relative path used both for the asset source and for the
            // target under files/qnn_runtime.
            for (final String name : manifest.files) {
                final File target = new File(dir, name);
                final File partial = new File(dir, name + ".tmp");
                try {
                    LocalRtcAssetInstaller.copyAssetFile(appContext.getAssets(), assetDir + "/" + name, partial);
                } catch (final IOException exception) {
                    throw sneakyThrow(exception);
                }
                // The rename gives the file its final name only after the full copy has finished.
                if (!partial.renameTo(target)) {
                    AppLog.fail("QNN runtime 文件安装失败: " + name);
                }
            }
        }
    }

    public static boolean isRuntimeInstalled(
            @NonNull final Context context,
            @Nullable final DeviceSupport.SupportInfo support
    ) {
        if (support == null || !support.supported) {
            return false;
        }
        final File dir = new File(context.getFilesDir(), "qnn_runtime");
        // All five files must be non-empty regular files, with the variant spliced into two of the
        // names. For example, V81 requires libQnnHtpV81Stub.so and cdsp/libQnnHtpV81Skel.so.
        return isNonEmptyFile(dir, "libQnnHtp.so")
                && isNonEmptyFile(dir, "libQnnSystem.so")
                && isNonEmptyFile(dir, "libQnnHtp" + support.variant + "Stub.so")
                && isNonEmptyFile(dir, "cdsp/libQnnHtp" + support.variant + "Skel.so")
                && isNonEmptyFile(dir, "cdsp/libtts_impl_skel.so");
    }

    public static boolean isNonEmptyFile(final File dir, final String name) {
        final File file = new File(dir, name);
        return file.isFile() && file.length() > 0L;
    }

    public static String readAssetText(final AssetManager assets, final String name) {
        try (InputStream input = assets.open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The read that would cross 2 MiB is rejected before it is written. For example,
                // 2,097,000 bytes already held plus an 8192-byte read exceeds 2,097,152.
                if (output.size() + read > 2 * 1024 * 1024) {
                    throw new IOException("QNN runtime 清单过大");
                }
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (final IOException exception) {
            throw sneakyThrow(exception);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception is thrown
        // unchanged. Callers write throw sneakyThrow(e) only to satisfy the compiler, since the
        // method never returns.
        throw (T) thrown;
    }

    /**
     * Gson fills files from the manifest's files array. A manifest without that key keeps the
     * empty default list.
     */
    public static class RuntimeManifest {
        /** The runtime's files, relative to the manifest's asset directory and to files/qnn_runtime. */
        public List<String> files = new ArrayList<>();
    }
}
