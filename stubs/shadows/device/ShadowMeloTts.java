/*
 * Stand-in for libtts_jni, the Qualcomm TTS engine that runs Melo (native, device only): init needs the model file
 * the config names (missing or empty, it fails as the engine does), then each text is spoken as a tone as long as the
 * text, PCM16 at the configured rate, a chunk per character, from the engine's own thread.
 */
package device;

import com.qualcomm.qti.voice.assist.tts.sdk.TTSResultCallback;
import com.qualcomm.tts.TTSConfig;
import com.qualcomm.tts.TTSNative;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import unnamed.TtsConfigKey;

@Implements(TTSNative.class)
public class ShadowMeloTts {
    private static volatile int state;
    private static volatile int sampleRate = 44100;
    private static volatile TTSResultCallback callback;

    @Implementation
    protected static long _getInstance() {
        return 1L;
    }

    @Implementation
    protected static int _init(long handle, TTSConfig config) {
        Object model = TTSConfig.getParams(config).get(TtsConfigKey.MODEL_PATH);
        if (model == null || new File(model.toString()).length() == 0) {
            return -1;
        }
        sampleRate = Integer.parseInt((String) TTSConfig.getParams(config).get(TtsConfigKey.SAMPLE_RATE));
        state = 1;
        return 0;
    }

    @Implementation
    protected static int _getState(long handle) {
        return state;
    }

    @Implementation
    protected static void _registerResultCallback(long handle, TTSResultCallback resultCallback) {
        callback = resultCallback;
    }

    @Implementation
    protected static void _setDebuggable(long handle, boolean debuggable) {
    }

    @Implementation
    protected static int _start(long handle, String text) {
        state = 2;
        TTSResultCallback target = callback;
        new Thread(() -> {
            int samples = sampleRate / 50;
            for (int i = 0; i < text.length(); i++) {
                byte[] pcm = new byte[samples * 2];
                for (int s = 0; s < samples; s++) {
                    short value = (short) (4000 * Math.sin(2 * Math.PI * (200 + 20 * (text.charAt(i) % 20)) * s / sampleRate));
                    pcm[2 * s] = (byte) value;
                    pcm[2 * s + 1] = (byte) (value >> 8);
                }
                target.onResult(pcm, i == text.length() - 1);
            }
        }, "tts-native-standin").start();
        return 1;
    }

    @Implementation
    protected static int _stop(long handle) {
        state = 1;
        return 1;
    }

    @Implementation
    protected static int _deInit(long handle) {
        state = 0;
        return 1;
    }
}
