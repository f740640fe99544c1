package com.qualcomm.tts;

import android.util.Log;

import com.qualcomm.qti.voice.assist.tts.sdk.TTSResultCallback;

public class TTSNative {
    /**
     * Stays 0 until _getInstance returns a nonzero handle. Every native call passes this value on
     * as-is.
     */
    public long nativeHandle = 0;

    static {
        try {
            System.loadLibrary("tts_jni");
        } catch (Exception | UnsatisfiedLinkError ex) {
            Log.e("TTSNative", "load tts jniLibs library error", ex);
        }
    }

    private static native long _getInstance();
    private static native int _deInit(long instancePointer);
    private static native int _getState(long instancePointer);
    private static native int _init(long instancePointer, TTSConfig config);
    private static native int _start(long instancePointer, String text);
    private static native int _stop(long instancePointer);
    private static native void _registerResultCallback(long instancePointer, TTSResultCallback callback);
    private static native void _setDebuggable(long instancePointer, boolean debuggable);

    /**
     * Order matters: getState maps native integers to these constants by position.
     */
    public enum State {
        IDLE,
        INIT,
        START
    }

    /**
     * A failed _getInstance is only logged; the object is still constructed, with nativeHandle
     * left at 0.
     */
    public TTSNative() {
        Result result = createInstance();
        if(result.equals(Result.TTS_ERROR)) {
            Log.d("", "getInstance failed");
        }
    }

    /**
     * Destroy all the resources created by TTS.
     */
    public Result deinit() {
        if(_deInit(this.nativeHandle) == 0) {
            return Result.TTS_ERROR;
        } else {
            return Result.TTS_SUCCESS;
        }
    }

    public final Result createInstance() {
        if((this.nativeHandle = _getInstance()) == 0) {
            return Result.TTS_ERROR;
        } else {
            return Result.TTS_SUCCESS;
        }
    }

    /**
     * Get current state of TTS
     * @return current state, IDLE if the native value is out of range
     */
    public State getState() {
        int intTempState = _getState(this.nativeHandle);
        final State[] states = State.values();
        // The native value indexes State by ordinal: 0 is IDLE, 1 is INIT, 2 is START. Anything
        // else, such as -1 or 3, reads as IDLE rather than throwing.
        final State state = intTempState >= 0 && intTempState < states.length ? states[intTempState] : State.IDLE;
        return state;
    }

    /**
     * Initialize related modules in TTS
     * @return result Returns TTS_SUCCESS if module initialize successfully, TTS_ERROR otherwise
     */
    public Result init(TTSConfig config) {
        if(_init(this.nativeHandle, config) !=0) {
            return Result.TTS_ERROR;
        } else {
            return Result.TTS_SUCCESS;
        }
    }

    /**
     * start speech synthesize
     * @param text Text contents to be transferred to PCM
     */
    public Result start(String text) {
        if(_start(this.nativeHandle, text) == 0) {
            return Result.TTS_ERROR;
        } else {
            return Result.TTS_SUCCESS;
        }
    }

    /**
     * stop/interrupt speech synthesize
     */
    public Result stop() {
        if(_stop(this.nativeHandle) == 0)
            return Result.TTS_ERROR;
        else
            return Result.TTS_SUCCESS;
    }

    /**
     * setDebuggable
     * @param debuggable By setting it to true or false to enable/disable debugging
     */
    public void setDebuggable(boolean debuggable) {
        _setDebuggable(this.nativeHandle, debuggable);
    }

    /**
     * Register callback to receive TTS result output asynchronously
     * @param callback callback interface
     */
    public void registerResultCallback(TTSResultCallback callback) {
        _registerResultCallback(this.nativeHandle, callback);
    }

    public enum Result {
        TTS_SUCCESS,
        TTS_ERROR
    }
}
