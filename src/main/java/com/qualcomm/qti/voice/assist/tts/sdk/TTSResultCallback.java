package com.qualcomm.qti.voice.assist.tts.sdk;

/**
 * Receives the output of a native synthesis started through TTSNative.start; instances go to
 * native code through registerResultCallback and are called on a native thread.
 */
public interface TTSResultCallback {
    /** A block of synthesized PCM in the configured encoding and rate; isLast ends the text. */
    void onResult(byte[] audio, boolean isLast);

    void onError(int errorCode);
}
