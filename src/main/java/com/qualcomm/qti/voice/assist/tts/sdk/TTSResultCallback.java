package com.qualcomm.qti.voice.assist.tts.sdk;

/**
 * Declares no methods; instances go to native code through registerResultCallback.
 */
public interface TTSResultCallback {
}
