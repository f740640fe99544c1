/*
 * Stand-in for libwhisper_bridge's Zipformer sessions (native, device only). Speech recognition is not rebuilt: as
 * with the cloud speech stand-in (backend.VoiceCloudServer), the transcript is the text beside the audio, which
 * whoever plays that audio to the microphone sets in `transcript`. The encoder keeps the loudness of the speech;
 * each loud step the joiner gives the next token of the transcript, spelled with the tokens.txt beside the model
 * (the character's own token, else its UTF-8 bytes as <0xNN> tokens).
 */
package device;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.example.rtczipformer.NativeZipformerBridge")
public class ShadowZipformer {
    /** What the speaker says: the text beside the audio the microphone hears. */
    public static volatile String transcript = "";
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<String, Integer> tokens = new HashMap<>();
    private static int next;

    @Implementation
    protected static long createContextSession(String htp, String system, String cdsp, String model,
                                               String inputList, String outputDir) {
        try {
            for (String line : Files.readAllLines(new File(new File(model).getParentFile(), "tokens.txt").toPath())) {
                int split = line.lastIndexOf(' ');
                if (split > 0) {
                    synchronized (tokens) {
                        tokens.put(line.substring(0, split), Integer.parseInt(line.substring(split + 1).trim()));
                    }
                }
            }
        } catch (IOException | NumberFormatException e) {
            return 0L;
        }
        return handles.incrementAndGet();
    }

    @Implementation
    protected static void destroyContextSession(long handle) {
    }

    @Implementation
    protected static synchronized void resetContextSession(long handle) {
        next = 0;
    }

    /** One 512-float step per 4 feature frames, holding the loudest log-mel value of those frames. */
    @Implementation
    protected static float[] executeEncoderChunk(long handle, float[] features) {
        int steps = features.length / 80 / 4;
        float[] out = new float[steps * 512];
        for (int step = 0; step < steps; step++) {
            float loudest = -100f;
            for (int i = step * 320; i < (step + 1) * 320; i++) {
                loudest = Math.max(loudest, features[i]);
            }
            out[step * 512] = loudest;
        }
        return out;
    }

    @Implementation
    protected static float[] executeDecoder(long handle, int[] context) {
        return new float[512];
    }

    @Implementation
    protected static synchronized int[] executeJoiner(long handle, float[] encoderFrame, float[] decoderOut) {
        List<Integer> spelled = spell(transcript);
        if (encoderFrame[0] > -10f && next < spelled.size()) {
            return new int[]{spelled.get(next++), 900};
        }
        return new int[]{0, 0};
    }

    private static List<Integer> spell(String text) {
        List<Integer> ids = new ArrayList<>();
        synchronized (tokens) {
            text.codePoints().forEach(c -> {
                Integer id = tokens.get(new String(Character.toChars(c)));
                if (id != null) {
                    ids.add(id);
                    return;
                }
                for (byte b : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8)) {
                    Integer byteId = tokens.get(String.format("<0x%02X>", b & 0xff));
                    if (byteId != null) {
                        ids.add(byteId);
                    }
                }
            });
        }
        return ids;
    }
}
