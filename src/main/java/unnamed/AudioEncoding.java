package unnamed;

/**
 * Output encoding of the Qualcomm TTS SDK; its ordinal goes to native init as text.
 */
public enum AudioEncoding {
    LINEAR16
}
