/*
 * Reports whether the QNN runtime libraries, speech and TTS model files and vision assets are
 * present on the device, as lines of text to be logged. buildDiagnostics and
 * buildVisionDiagnostics resolve directories under the app files directory and the native library
 * directory. Each computes stagedReady (every expected library for the HTP arch exists in
 * files/qnn_runtime) and stagedComplete (those plus prepareLibraries). Each then emits one
 * prefixed line per area and ends with a hint from runtimeHint or visionHint. allowLog is a
 * separate per-key throttle backed by the shared lastLogTimes map.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class QnnDiagnostics {

    /**
     * Maps each key to the elapsedRealtime milliseconds at which allowLog last accepted it;
     * allowLog reads and writes it only while holding the class lock.
     */
    public static final Map<String, Long> lastLogTimes = new LinkedHashMap<>();
    /**
     * Checked only for stagedComplete, so a missing prepare library downgrades the hint but never
     * flips stagedReady or the selected runtime directory.
     */
    public static final String[] prepareLibraries = {
            "libQnnHtpPrepare.so"
    };

    /**
     * Presence is decided by whether open succeeds, so any IOException, not only file-not-found,
     * reports false; the stream is closed at once without being read.
     */
    public static boolean assetExists(Context context, String assetName) {
        try {
            InputStream inputStream = context.getAssets().open(assetName);
            if (inputStream != null) {
                inputStream.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String statusText(boolean present) {
        return present ? "OK" : "MISSING";
    }

    /**
     * Checks run in a fixed order and the first failure wins: for example, with the staged runtime
     * ready and complete but zipformer's encoder.bin missing, the zipformer message is returned
     * even if the TTS model is also absent. All file checks are computed before the ordered tests.
     */
    public static String runtimeHint(
            boolean stagedReady,
            boolean stagedComplete,
            File zipformerDir,
            File whisperDir,
            File ttsDir,
            String ttsModelName) {
        boolean zipformerReady =
                allFilesExist(
                        zipformerDir, new String[] {"encoder.bin", "decoder.bin", "joiner.bin", "tokens.txt"});
        boolean ttsModelExists = new File(ttsDir, ttsModelName).exists();
        boolean whisperReady =
                allFilesExist(
                        whisperDir, new String[] {"encoder.bin", "decoder.bin", "vocab.json", "added_tokens.json"});
        // The skel path is derived from zipformerDir's parent, so it lands in
        // files/qnn_runtime/cdsp only when zipformerDir sits directly under the files directory,
        // as buildDiagnostics passes it.
        boolean ttsSkelExists = new File(new File(zipformerDir.getParentFile(), "qnn_runtime"), "cdsp/libtts_impl_skel.so").exists();
        if (!stagedReady) {
            return "staged qnn_runtime is incomplete; deviceCreate will likely fail or fall back to nativeLibDir.";
        }
        if (!stagedComplete) {
            return "core runtime exists but optional staged runtime files are missing; double-check the staged QNN bundle.";
        }
        if (!zipformerReady) {
            return "zipformer model files are incomplete under files/zipformer.";
        }
        if (!whisperReady) {
            return "Whisper Base model files are incomplete under files/whisper_base.";
        }
        if (!ttsModelExists) {
            return "Melo-TTS model is missing under files/tts.";
        }
        if (!ttsSkelExists) {
            return "Melo-TTS runtime skel is missing under files/qnn_runtime/cdsp.";
        }
        return "runtime files look present; if deviceCreate still fails, suspect DSP/HTP session creation or HTP architecture mismatch on the device.";
    }

    /**
     * Returns nine strings in a fixed order, each starting with the same "rtc" prefix carrying the
     * caller's tag, with the hint always last.
     */
    public static List buildDiagnostics(Context context, String ttsModelName, String tag) {
        File filesDir = context.getFilesDir();
        File nativeLibDir = new File(context.getApplicationInfo().nativeLibraryDir);
        File runtimeDir = new File(filesDir, "qnn_runtime");
        File zipformerDir = new File(filesDir, "zipformer");
        File whisperDir = new File(filesDir, "whisper_base");
        File ttsDir = new File(filesDir, "tts");
        String htpArch = LocalRtcAssetInstaller.getHtpArch();
        // The HTP arch string is spliced into the stub and skel names, so these staged checks
        // differ per device.
        String[] expected = expectedLibraries(htpArch);
        boolean stagedReady = allFilesExist(runtimeDir, expected);
        // Short-circuits so that stagedComplete can be true only when stagedReady is.
        boolean stagedComplete = stagedReady && allFilesExist(runtimeDir, prepareLibraries);
        // Reports the directory the runtime would use: the staged copy when every expected library
        // is there, otherwise the APK's native library directory. It is only printed here.
        String selectedRuntimeDir = stagedReady ? runtimeDir.getAbsolutePath() : nativeLibDir.getAbsolutePath();
        ArrayList lines = new ArrayList();
        String prefix = "QNN diag [rtc/" + tag + "]: ";
        lines.add(prefix + "soc=" + socModel() + ", board=" + orUnknown(Build.BOARD) + ", hardware=" + orUnknown(Build.HARDWARE) + ", abis=" + Arrays.toString(Build.SUPPORTED_ABIS) + ", expectedHtpArch=" + htpArch);
        lines.add(prefix + "filesDir=" + filesDir.getAbsolutePath() + ", nativeLibDir=" + nativeLibDir.getAbsolutePath());
        lines.add(prefix + "runtimeDir=" + runtimeDir.getAbsolutePath() + ", stagedReady=" + stagedReady + ", stagedComplete=" + stagedComplete + ", selectedRuntimeDir=" + selectedRuntimeDir);
        lines.add(prefix + "stagedRuntime " + describeFiles(runtimeDir, expected, prepareLibraries));
        // The native directory is checked for the four top-level libraries only; the cdsp skel is
        // looked for only in the staged directory.
        lines.add(prefix + "nativeRuntime " + describeFiles(nativeLibDir, new String[]{"libQnnHtp.so", "libQnnSystem.so", "libQnnHtpNetRunExtensions.so", "libQnnHtp" + htpArch + "Stub.so"}));
        lines.add(prefix + "zipformerFiles " + describeFiles(zipformerDir, new String[]{"encoder.bin", "decoder.bin", "joiner.bin", "tokens.txt"}));
        lines.add(prefix + "whisperBaseFiles " + describeFiles(whisperDir, new String[]{"encoder.bin", "decoder.bin", "vocab.json", "added_tokens.json"}));
        // The TTS skel is looked up relative to runtimeDir while the model file is looked up under
        // ttsDir, so the two halves of this line can disagree.
        lines.add(prefix + "ttsFiles " + describeFiles(runtimeDir, new String[]{"cdsp/libtts_impl_skel.so"}) + "; model=" + fileStatus(new File(ttsDir, ttsModelName)));
        lines.add(
                prefix
                        + "hint="
                        + runtimeHint(stagedReady, stagedComplete, zipformerDir, whisperDir, ttsDir, ttsModelName));
        return lines;
    }

    /**
     * Missing bundled assets take priority over runtime problems, because the staged runtime
     * cannot help if the model or perf settings never shipped in the APK.
     */
    public static String visionHint(boolean stagedReady, boolean stagedComplete, boolean modelAssetPresent, boolean perfSettingsPresent) {
        if (!modelAssetPresent || !perfSettingsPresent) {
            return "required vision assets are missing from merged app assets.";
        }
        if (!stagedReady) {
            return "staged qnn_runtime is incomplete; YOLO will fall back to nativeLibDir and may miss cdsp/skel.";
        }
        if (!stagedComplete) {
            return "staged runtime is partially present; confirm the full QNN runtime bundle was pushed to files/qnn_runtime.";
        }
        return "vision assets and staged runtime look present; if deviceCreate/contextCreateFromBinary still fails, suspect DSP/HTP availability or HTP architecture compatibility.";
    }

    /**
     * Produces six lines with a "vision" prefix and needs no model files in the files directory,
     * since the model is read from app assets.
     */
    public static List buildVisionDiagnostics(
            Context context,
            String modelAsset,
            String graphName,
            String tag) {
        File filesDir = context.getFilesDir();
        File nativeLibDir = new File(context.getApplicationInfo().nativeLibraryDir);
        File runtimeDir = new File(filesDir, "qnn_runtime");
        String htpArch = LocalRtcAssetInstaller.getHtpArch();
        String[] expected = expectedLibraries(htpArch);
        boolean stagedReady = allFilesExist(runtimeDir, expected);
        boolean stagedComplete = stagedReady && allFilesExist(runtimeDir, prepareLibraries);
        // Both asset checks go through AssetManager, so they see files merged into the APK, not
        // files pushed to filesDir.
        boolean modelAssetPresent = assetExists(context, modelAsset);
        boolean perfSettingsPresent = assetExists(context, "PerfSettings.conf");
        ArrayList lines = new ArrayList();
        String prefix = "QNN diag [vision/" + tag + "]: ";
        lines.add(prefix + "model=" + modelAsset + ", graph=" + graphName + ", soc=" + socModel() + ", board=" + orUnknown(Build.BOARD) + ", expectedHtpArch=" + htpArch);
        lines.add(prefix + "filesDir=" + filesDir.getAbsolutePath() + ", nativeLibDir=" + nativeLibDir.getAbsolutePath() + ", stagedRuntimeDir=" + runtimeDir.getAbsolutePath());
        lines.add(prefix + "assets " + modelAsset + "=" + statusText(modelAssetPresent) + ", PerfSettings.conf=" + statusText(perfSettingsPresent));
        lines.add(prefix + "stagedRuntime " + describeFiles(runtimeDir, expected, prepareLibraries));
        lines.add(prefix + "nativeRuntime " + describeFiles(nativeLibDir, new String[]{"libQnnHtp.so", "libQnnSystem.so", "libQnnHtpNetRunExtensions.so", "libQnnHtp" + htpArch + "Stub.so"}));
        lines.add(
                prefix
                        + "hint="
                        + visionHint(
                        stagedReady,
                        stagedComplete,
                        modelAssetPresent,
                        perfSettingsPresent));
        return lines;
    }

    /**
     * Returns five names relative to the staged runtime directory; for an arch value X they
     * include libQnnHtpXStub.so and cdsp/libQnnHtpXSkel.so.
     */
    public static String[] expectedLibraries(String htpArch) {
        String stubLibrary = "libQnnHtp" + htpArch + "Stub.so";
        String skelLibrary = "cdsp/libQnnHtp" + htpArch + "Skel.so";
        return new String[]{"libQnnHtp.so", "libQnnSystem.so", "libQnnHtpNetRunExtensions.so", stubLibrary, skelLibrary};
    }

    /**
     * Varargs extras let callers append prepareLibraries to the same list. The output has the form
     * "a.so=OK, b.so=MISSING", joined with ", ".
     */
    public static String describeFiles(File dir, String[] names, String... extraNames) {
        ArrayList entries = new ArrayList();
        for (String name : names) {
            entries.add(name + "=" + fileStatus(new File(dir, name)));
        }
        for (String extraName : extraNames) {
            entries.add(extraName + "=" + fileStatus(new File(dir, extraName)));
        }
        return ListJoiner.join(", ", entries);
    }

    public static String fileStatus(File file) {
        return file.exists() ? "OK" : "MISSING";
    }

    // Build.SOC_MODEL is read reflectively so older platforms fall back to "<unknown>"
    public static String socModel() {
        try {
            // SOC_MODEL is a static field, hence get(null). A missing field or any other exception
            // yields "<unknown>", and so does a non-String or blank value.
            Object value = Build.class.getField("SOC_MODEL").get(null);
            return orUnknown(value instanceof String ? (String) value : null);
        } catch (Exception e) {
            return "<unknown>";
        }
    }

    /**
     * Stops at the first missing name; an empty array counts as all present.
     */
    public static boolean allFilesExist(File dir, String[] names) {
        for (String name : names) {
            if (!new File(dir, name).exists()) {
                return false;
            }
        }
        return true;
    }

    public static String orUnknown(String value) {
        // Whitespace-only values are treated like null, so "  " prints as "<unknown>".
        return (value == null || value.trim().isEmpty()) ? "<unknown>" : value;
    }

    // Returns false if the same key was accepted less than 5 seconds ago
    public static synchronized boolean allowLog(String key) {
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the window. Example: a
        // key accepted at 1000 ms is rejected at 5999 and accepted again at 6000. Rejected calls
        // leave the stored time unchanged, so the window counts from the last accepted call.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        Long lastTime = lastLogTimes.get(key);
        if (lastTime != null && elapsedRealtime - lastTime < 5000) {
            return false;
        }
        lastLogTimes.put(key, elapsedRealtime);
        return true;
    }
}
