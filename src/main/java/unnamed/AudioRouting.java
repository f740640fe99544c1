package unnamed;

import android.content.Context;

/**
 * Picks the audio pipeline: on-device ASR/TTS (Zipformer or Whisper, Melo on the QNN NPU) needs a
 * supported Snapdragon (SM8850 or SM8975); every other device uses the cloud pipeline (Deepgram ASR,
 * Cartesia TTS).
 */
public abstract class AudioRouting {

    public static boolean isCloudPipeline(Context context) {
        String soc = LocalRtcAssetInstaller.getSocModel();
        String normalized = soc == null ? "" : soc.trim();
        return !"SM8850".equalsIgnoreCase(normalized) && !"SM8975".equalsIgnoreCase(normalized);
    }
}
