/*
 * Stand-in for libqnn_bge_inference, the BGE text-embedding model that QnnBgeEmbedder runs on the phone's NPU (native,
 * device only). The model is not rebuilt: init needs the tokenizer vocabulary the app ships (tokenizer/vocab.txt, read
 * through the app's AssetManager), and each embedding is the bag of the attended token ids folded onto 512 slots,
 * L2-normalized, so texts that share tokens get close vectors.
 */
package device;

import android.content.res.AssetManager;

import com.cyrato.gameskill.plugin.common.util.QnnBgeEmbedder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QnnBgeEmbedder.class)
public class ShadowQnnBgeEmbedder {
    private static final int DIMENSION = 512;
    private int vocabularySize;

    @Implementation
    protected boolean nativeInit(AssetManager assets, String filesDir, String nativeLibraryDir) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(assets.open("tokenizer/vocab.txt"), StandardCharsets.UTF_8))) {
            vocabularySize = (int) reader.lines().count();
        } catch (IOException e) {
            return false;
        }
        return vocabularySize > 0;
    }

    @Implementation
    protected float[] nativeInfer(int[] inputIds, int[] attentionMask, int[] tokenTypeIds) {
        float[] vector = new float[DIMENSION];
        double sum = 0;
        for (int i = 0; i < inputIds.length; i++) {
            if (attentionMask[i] == 1 && inputIds[i] >= 0 && inputIds[i] < vocabularySize) {
                vector[inputIds[i] % DIMENSION] += 1f;
            }
        }
        for (float value : vector) {
            sum += value * value;
        }
        if (sum == 0) {
            return null;
        }
        float scale = (float) (1 / Math.sqrt(sum));
        for (int i = 0; i < DIMENSION; i++) {
            vector[i] *= scale;
        }
        return vector;
    }
}
