/*
 * Loads the native whisper_bridge library when the class is first initialized and exposes static
 * native entry points. createContextSession returns a long handle, and each of the other calls
 * takes such a handle as its first argument.
 */
package com.example.rtczipformer;

import unnamed.AnalyticsLogger;
import unnamed.ThreadSnapshots;

/**
 * Abstract with only static members, so it is never instantiated.
 */
abstract class NativeZipformerBridge {
    static {
        // Analytics events and thread snapshots bracket the load; on failure the log records the
        // error message, or the class name when the message is null.
        AnalyticsLogger.logEvent("zipformer_asr", "library.load.before", "lib=whisper_bridge");
        ThreadSnapshots.logThreadSnapshot("asr-library.load.before", "asr", "whisper_bridge", Thread.currentThread());
        try {
            System.loadLibrary("whisper_bridge");
            AnalyticsLogger.logEvent("zipformer_asr", "library.load.success", "lib=whisper_bridge");
            ThreadSnapshots.logThreadSnapshot("asr-library.load.success", "asr", "whisper_bridge", Thread.currentThread());
        } catch (Throwable err) {
            String msg = err.getMessage() == null ? err.getClass().getSimpleName() : err.getMessage();
            AnalyticsLogger.logEvent("zipformer_asr", "library.load.fail", "lib=whisper_bridge, err=" + msg);
            ThreadSnapshots.logThreadSnapshot("asr-library.load.fail", "asr", "whisper_bridge", Thread.currentThread());
            // Rethrowing makes class initialization fail, so later uses of the class throw instead
            // of calling unlinked natives.
            throw err;
        }
    }

    /**
     * Returns the native handle that the other methods take as sessionPtr.
     */
    public static native long createContextSession(
            String modelRoot,
            String configPath,
            String encoderModel,
            String decoderModel,
            String tokenDict,
            String quantType);

    public static native void destroyContextSession(long sessionPtr);

    public static native void resetContextSession(long sessionPtr);

    public static native float[] executeEncoderChunk(long sessionPtr, float[] input);

    public static native float[] executeDecoder(long sessionPtr, int[] input);

    public static native int[] executeJoiner(long sessionPtr, float[] left, float[] right);

    public static native String executeWhisperEncoder(long sessionPtr, float[] input);

    public static native String initializeWhisperDecoder(long sessionPtr, int seedLen, int ctxLen);

    public static native String executeWhisperDecoderStep(long sessionPtr, int kernelType, int cacheLen, int score);

    public static native String copyWhisperEncoderCrossCache(long sessionPtr, long encoderState);
}
