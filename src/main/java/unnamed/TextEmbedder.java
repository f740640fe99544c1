/*
 * Turns text into a fixed-size, L2-normalized float vector with an ONNX Runtime model on Android.
 * The constructor copies the model asset into internal storage and opens a session on that file.
 * It also reads a one-token-per-line vocabulary whose line numbers become ids. embed runs
 * encodeInput (tokenize, wordpieceSplit, lookupId, then truncate and pad to 128 slots) and feeds
 * the ids, mask and all-zero token types to the session. The first output then goes through
 * meanPool and normalize. getInstance shares one lazily built instance, created under a class
 * lock.
 */
package unnamed;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TextEmbedder {

    /**
     * Assigned only inside the synchronized block of getInstance; volatile so threads that read it
     * without the lock see a fully constructed object.
     */
    public static volatile TextEmbedder instance;

    public final OrtEnvironment environment;
    public final OrtSession session;

    // Tokenizer state.
    public final Map vocab; // token -> id
    public final int padId;
    public final int startId;
    public final int endId;
    public final int unknownId;

    /**
     * Every tensor row has exactly this many slots: longer token sequences are cut in encodeInput,
     * and shorter ones are filled with padId and masked with 0.
     */
    private static final int MAX_LEN = 128;

    /**
     * Exceptions from copying the model, creating the session or reading the vocabulary propagate,
     * so getInstance leaves instance null and a later call tries again.
     */
    public TextEmbedder(Context context) throws IOException, OrtException {
        this.environment = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
        // Persist model into internal storage to ensure file path access
        String modelPath = prepareModelFile(context).getAbsolutePath();
        this.session = environment.createSession(modelPath, opts);
        // vocab must be assigned before the lookupId calls below, which read it.
        this.vocab = loadVocab(context.getAssets(), "tokenizer/vocab.txt");
        // Each special id falls back to a fixed number (0, 101, 102 and 100, in that order) when
        // its token is missing from the vocabulary.
        this.padId = lookupId("", 0);
        this.startId = lookupId("", 101);
        this.endId = lookupId("", 102);
        this.unknownId = lookupId("", 100);
    }

    /**
     * Copies the model from the assets only when no non-empty copy exists yet; later calls return
     * the existing file without opening the asset.
     */
    public static File prepareModelFile(Context context) throws IOException {
        File dir = new File(context.getFilesDir(), "");
        // Returns null when the directory is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) {
            LogHelper.log("Failed to create model dir: ", dir.getAbsolutePath());
            return null;
        }
        File out = new File(dir, "");
        if (out.exists() && out.length() > 0) {
            return out;
        }
        AssetManager am = context.getAssets();
        // Copied under a temporary name and renamed when complete, so an interrupted copy is
        // never taken for the model.
        File partial = new File(dir, out.getName() + ".part");
        try (InputStream is = am.open(""); OutputStream os = new FileOutputStream(partial)) {
            // Streams in 1 MiB chunks, so the whole model is never held in memory; a leftover
            // .part file from an earlier run is overwritten, because FileOutputStream truncates
            // it.
            byte[] buf = new byte[1024 * 1024];
            int r;
            while ((r = is.read(buf)) != -1) {
                os.write(buf, 0, r);
            }
            os.flush();
        }
        // A failed rename becomes an IOException and leaves the target absent or empty, so the
        // next call copies again.
        if (!partial.renameTo(out)) {
            throw new IOException("Failed to move model file to " + out.getAbsolutePath());
        }
        return out;
    }

    /**
     * Double-checked locking: the unsynchronized null test keeps the common path lock-free. The
     * second test inside the lock stops two threads that both saw null from each building a
     * session.
     */
    public static TextEmbedder getInstance(Context context) throws IOException, OrtException {
        if (instance == null) {
            synchronized (TextEmbedder.class) {
                if (instance == null) {
                    instance = new TextEmbedder(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    // Public API
    // -------------------------------------------------------------
    /**
     * Compute an embedding using mean pooling over token embeddings,
     * then L2-normalize the vector. Throws OrtException if inference fails.
     */
    public float[] embed(String text) throws OrtException {
        // Null is embedded like empty text, so only the start and end ids are unmasked.
        final String safe = (text == null) ? "" : text;

        // Tokenize into input ids and attention mask
        TokenizedInput tok = encodeInput(safe);

        // Build input tensors: shape = [1, seqLen]
        long[][] inputIds = new long[1][MAX_LEN];
        long[][] attentionMask = new long[1][MAX_LEN];
        long[][] tokenTypeIds = new long[1][MAX_LEN];

        // Widens the int ids and mask into long rows of shape [1, 128], the element type the
        // tensors are created from.
        for (int i = 0; i < MAX_LEN; i++) {
            inputIds[0][i] = tok.inputIds[i];
            attentionMask[0][i] = tok.attentionMask[i];
            tokenTypeIds[0][i] = 0L; // single sequence => 0s
        }

        Map feeds = new HashMap<>();
        // The three tensors are closed when this block exits, after the output has been pooled
        // into a new array; the map keys must match the model's input names.
        try (OnnxTensor t1 = OnnxTensor.createTensor(environment, inputIds);
             OnnxTensor t2 = OnnxTensor.createTensor(environment, attentionMask);
             OnnxTensor t3 = OnnxTensor.createTensor(environment, tokenTypeIds)) {
            feeds.put("input_ids", t1);
            feeds.put("attention_mask", t2);
            feeds.put("token_type_ids", t3);
            try (OrtSession.Result results = session.run(feeds)) {
                // Assume first output is [1, seqLen, hidden] (token embeddings)
                Object out = results.get(0).getValue();
                if (out instanceof float[][][]) {
                    float[][][] tokenEmb = (float[][][]) out;
                    // Pools with the same mask that was fed to the model, so padded slots never
                    // contribute.
                    return meanPool(tokenEmb, attentionMask[0]);
                }
                // Any output that is not a three-dimensional float array ends here.
                throw new IllegalStateException("Unexpected ONNX output type: " + out.getClass());
            }
        }
    }

    // Internals
    // -------------------------------------------------------------
    public static final class TokenizedInput {
        public final int[] inputIds;
        public final int[] attentionMask;

        public TokenizedInput(int[] inputIds, int[] attentionMask) {
            this.inputIds = inputIds;
            this.attentionMask = attentionMask;
        }
    }

    /**
     * Example: for "Hi there" with both words in the vocabulary, ids become [startId, id(hi),
     * id(there), endId]; slots 4 to 127 then hold padId with mask 0.
     */
    public final TokenizedInput encodeInput(String text) {
        // 1) basic split into words + punctuation buckets
        List<String> words = tokenize(text);
        // 2) wordpiece split per vocabulary
        List<String> wps = new ArrayList<>();
        for (String w : words) {
            // Whole words found in the vocabulary skip the WordPiece split.
            if (vocab.containsKey(w)) {
                wps.add(w);
            } else {
                wps.addAll(wordpieceSplit(w));
            }
        }
        // 3) map to ids, adding the start and end ids
        List<Integer> ids = new ArrayList<>();
        ids.add(startId);
        for (String p : wps) ids.add(lookupId(p, unknownId));
        ids.add(endId);

        // truncation
        if (ids.size() > MAX_LEN) {
            ids = ids.subList(0, MAX_LEN - 1);
            if (ids.get(ids.size() - 1) != endId) {
                ids.add(endId);
            }
        }

        // 4) pad and build attention mask
        int[] input = new int[MAX_LEN];
        int[] mask = new int[MAX_LEN];
        int i = 0;
        // The i < MAX_LEN bound also covers the 128-entry case left by truncation.
        for (; i < ids.size() && i < MAX_LEN; i++) {
            input[i] = ids.get(i);
            mask[i] = 1;
        }
        for (; i < MAX_LEN; i++) {
            input[i] = padId;
            mask[i] = 0;
        }
        return new TokenizedInput(input, mask);
    }

    /**
     * Only characters gathered into words are lowercased; punctuation and ideographs are emitted
     * unchanged as one-character tokens. Example: "Hi, YOU!" gives hi, a comma, you and an
     * exclamation mark.
     */
    public final List tokenize(String text) {
        // Lowercase, split by whitespace, separate punctuation
        List out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isWhitespace(c)) {
                flushToken(sb, out);
                continue;
            }
            if (isPunctuation(c) || isCjk(c)) {
                // isolate punctuation or ideographs
                flushToken(sb, out);
                out.add(String.valueOf(c));
                continue;
            }
            sb.append(Character.toLowerCase(c));
        }
        // Emits the final word, which has no trailing space or punctuation to flush it.
        flushToken(sb, out);
        return out;
    }

    /**
     * Empty builders add nothing, so runs of whitespace or adjacent punctuation produce no empty
     * tokens; clearing the builder lets the next word start fresh.
     */
    public final void flushToken(StringBuilder sb, List out) {
        if (sb.length() > 0) {
            out.add(sb.toString());
            sb.setLength(0);
        }
    }

    public final boolean isWhitespace(char c) {
        return Character.isWhitespace(c);
    }

    /**
     * Symbol categories such as + (math) or $ (currency) are not listed here, so those characters
     * stay inside the surrounding word.
     */
    public final boolean isPunctuation(char c) {
        int t = Character.getType(c);
        return t == Character.CONNECTOR_PUNCTUATION ||
                t == Character.DASH_PUNCTUATION ||
                t == Character.END_PUNCTUATION ||
                t == Character.FINAL_QUOTE_PUNCTUATION ||
                t == Character.INITIAL_QUOTE_PUNCTUATION ||
                t == Character.OTHER_PUNCTUATION ||
                t == Character.START_PUNCTUATION;
    }

    /**
     * Each character in these blocks becomes a token of its own in tokenize, so unspaced
     * ideographic text is split per character.
     */
    public final boolean isCjk(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_C
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_D
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT;
    }

    /**
     * Greedy longest-prefix matching: for each start, end shrinks until the substring, prefixed
     * with ## after the first piece, is in the vocabulary. Example: with play and ##ing known,
     * playing tries playing, playin and playi, then matches play, then ##ing, giving [play,
     * ##ing].
     */
    public final List wordpieceSplit(String word) {
        // WordPiece: try to split into known word pieces with ## prefix.
        // If no piece matches, the whole word becomes a single fallback token.
        List tokens = new ArrayList<>();
        int start = 0;
        while (start < word.length()) {
            int end = word.length();
            String sub = null;
            while (start < end) {
                String piece = word.substring(start, end);
                if (start > 0) piece = "##" + piece;
                if (vocab.containsKey(piece)) {
                    sub = piece;
                    break;
                }
                end--;
            }
            // Even when earlier pieces matched, one unmatched remainder clears them, so a word is
            // either split completely or replaced as a whole.
            if (sub == null) {
                tokens.clear();
                tokens.add("");
                break;
            } else {
                tokens.add(sub);
                start = end;
            }
        }
        return tokens;
    }

    /**
     * Ids are zero-based line numbers of the trimmed lines; a token on several lines keeps the id
     * of its last line, because put overwrites.
     */
    public final Map loadVocab(AssetManager am, String path) throws IOException {
        Map map = new HashMap<>();
        try (InputStream is = am.open(path);
             BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            int idx = 0;
            while ((line = br.readLine()) != null) {
                String tok = line.trim();
                map.put(tok, idx++);
            }
        }
        return map;
    }

    public final int lookupId(String token, int fallback) {
        Integer v = (Integer) vocab.get(token);
        // Returns fallback only when the token is absent; a present token's id is unboxed.
        return (v == null) ? fallback : v;
    }

    /**
     * Averages the vectors at unmasked positions of batch row 0, then L2-normalizes the mean.
     * Example: rows [1, 2] and [3, 4] average to [2, 3], whose length is about 3.606, giving about
     * [0.555, 0.832].
     */
    public final float[] meanPool(float[][][] tokenEmb, long[] attentionMask) {
        int seqLen = tokenEmb[0].length;
        int dim = tokenEmb[0][0].length;
        float[] out = new float[dim];
        int count = 0;
        for (int t = 0; t < seqLen; t++) {
            if (attentionMask[t] == 0) continue;
            count++;
            float[] vec = tokenEmb[0][t];
            for (int j = 0; j < dim; j++) {
                out[j] += vec[j];
            }
        }
        // With no unmasked position, the zero vector is returned unnormalized; encodeInput always
        // unmasks slot 0, so embed does not reach this.
        if (count == 0) return out;
        float scale = 1.0f / count;
        for (int j = 0; j < dim; j++) out[j] *= scale;
        return normalize(out);
    }

    /**
     * Divides in place and returns the same array; a vector whose length is below 1e-6 is returned
     * unchanged instead of being divided by a near-zero length.
     */
    public final float[] normalize(float[] v) {
        float norm = 0f;
        for (float x : v) norm += x * x;
        norm = (float) Math.sqrt(norm);
        if (norm < 1e-6f) return v;
        for (int i = 0; i < v.length; i++) v[i] /= norm;
        return v;
    }
}
