package unnamed;

/**
 * Keys of the Qualcomm TTS SDK config map ({@link com.qualcomm.tts.TTSConfig}) handed to native init.
 */
public enum TtsConfigKey {
    MODEL_PATH,
    LANGUAGE,
    AUDIO_ENCODING,
    SPEECH_RATE,
    PITCH,
    VOLUME_GAIN,
    SAMPLE_RATE
}
