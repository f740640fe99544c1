/*
 * Loads a binary table of embedding vectors from an app asset and answers text queries by
 * embedding the query with TextEmbedder and ranking the stored entries by dot product. The
 * constructor only checks that the asset opens. The first search triggers ensureIndexLoaded, which
 * reads the whole asset, parses it once under a lock and caches the result in index. Parsing is
 * strict: any size, header or length problem yields no index, and search then returns an empty
 * list. topK collapses entries with equal text to their best hit before keeping the
 * highest-scoring limit hits.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public final class WikiSemanticIndex {
    /**
     * Header bytes that must match the start of the file exactly; parse compares them with
     * Arrays.equals.
     */
    public static final byte[] MAGIC = {};

    public final Context context;
    /**
     * Parsed index, or null when loading failed; written only inside ensureIndexLoaded.
     */
    public volatile IndexData index;
    /**
     * Set before the load is attempted, so a failed load is not retried and later calls return
     * whatever index holds.
     */
    public volatile boolean loaded;

    public WikiSemanticIndex(Context context) {
        // Stores the application context rather than the caller's context.
        this.context = context.getApplicationContext();
        checkAssetPresent();
    }

    public List search(String query, int limit) {
        // A non-positive limit returns empty before the index or the embedder is touched.
        if (limit <= 0) return Collections.emptyList();
        IndexData data = ensureIndexLoaded();
        if (data == null) return Collections.emptyList();
        try {
            float[] vector = TextEmbedder.getInstance(context).embed(query);
            // A missing embedding, or one whose length differs from the index dimension, gives an
            // empty list instead of scoring.
            return vector == null || vector.length != data.dimension
                    ? Collections.<ScoredHit>emptyList()
                    : topK(data, vector, limit);
        } catch (Throwable error) {
            AppLogger.warning("DeltaWikiSemanticIndex", "semantic retrieval unavailable: " + messageOf(error));
            return Collections.emptyList();
        }
    }

    public final void checkAssetPresent() {
        try (InputStream ignored = context.getAssets().open("data/detlaforce/wiki_semantic_index.bin")) {
            // Only checks that the asset can be opened.
        } catch (Throwable error) {
            AppLogger.error("DeltaWikiSemanticIndex", "RTC semantic Wiki index is enabled but missing from the APK: " + messageOf(error));
        }
    }

    public final IndexData ensureIndexLoaded() {
        // Fast path without locking once a load has been attempted.
        if (loaded) return index;
        synchronized (this) {
            // Re-checked under the lock so two threads that both pass the first check load the
            // asset only once.
            if (loaded) return index;
            loaded = true;
            try (InputStream stream = context.getAssets().open("data/detlaforce/wiki_semantic_index.bin")) {
                index = parse(readAll(stream));
                AppLogger.info("DeltaWikiSemanticIndex", "loaded semantic Wiki vectors=" + index.vectors.size()
                        + ", dimension=" + index.dimension);
            } catch (Throwable error) {
                AppLogger.error("DeltaWikiSemanticIndex", "RTC semantic Wiki index is required but unavailable: " + messageOf(error));
            }
            return index;
        }
    }

    /**
     * Reads until read returns -1, copying 16 KiB chunks into a growing buffer.
     */
    public static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int count; (count = stream.read(buffer)) >= 0; ) output.write(buffer, 0, count);
        return output.toByteArray();
    }

    /**
     * Layout, all integers little-endian: MAGIC bytes, a version string, a second string, a 4-byte
     * entry count and a 2-byte unsigned dimension; then, per entry, a key string, a text string
     * and dimension 4-byte floats.
     */
    public static IndexData parse(byte[] bytes) {
        // The 10 extra bytes are the smallest header after MAGIC: two 2-byte string lengths, the
        // 4-byte count and the 2-byte dimension (2 + 2 + 4 + 2).
        if (bytes == null || bytes.length < MAGIC.length + 10) {
            Precondition.fail("semantic index is empty");
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = new byte[MAGIC.length];
        buffer.get(magic);
        if (!Arrays.equals(MAGIC, magic)) {
            Precondition.fail("semantic index magic mismatch");
            return null;
        }
        String version = readText(buffer);
        // A version other than the one this code expects, including a null from a truncated
        // string, is reported and no index is built.
        if (!"".equals(version)) {
            Diagnostics.report("semantic model version mismatch: ", version);
            return null;
        }
        readText(buffer); // Second header string, not used.
        int count = buffer.getInt();
        int dimension = Short.toUnsignedInt(buffer.getShort());
        // count is a signed int and is rejected if negative; a dimension of 0 is rejected.
        if (count < 0 || dimension <= 0 || dimension > 4096) {
            Precondition.fail("semantic index dimensions invalid");
            return null;
        }
        // Insertion-ordered map keyed by entry key; a repeated key keeps its first position but
        // takes the later entry.
        Map vectors = new LinkedHashMap(count);
        for (int index = 0; index < count; index++) {
            String key = readText(buffer);
            String text = readText(buffer);
            // Because dimension is capped at 4096, dimension * Float.BYTES is at most 16384 and
            // cannot overflow; checking first makes a short file fail here rather than with
            // BufferUnderflowException.
            if (buffer.remaining() < dimension * Float.BYTES) {
                Precondition.fail("semantic index is truncated");
                return null;
            }
            float[] vector = new float[dimension];
            for (int cursor = 0; cursor < vector.length; cursor++) vector[cursor] = buffer.getFloat();
            vectors.put(key, new IndexEntry(text, vector));
        }
        return new IndexData(dimension, Collections.unmodifiableMap(vectors));
    }

    /**
     * Reads one string as a 2-byte unsigned byte length, from 0 to 65535, followed by that many
     * UTF-8 bytes.
     */
    public static String readText(ByteBuffer buffer) {
        if (buffer.remaining() < 2) {
            Precondition.fail("semantic index text is truncated");
            return null;
        }
        int length = Short.toUnsignedInt(buffer.getShort());
        if (length > buffer.remaining()) {
            Precondition.fail("semantic index text length invalid");
            return null;
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Ranks with a min-heap bounded at limit, so each entry costs O(log limit) instead of sorting
     * every entry.
     */
    public static List topK(IndexData data, float[] query, int limit) {
        if (data == null || query == null || query.length != data.dimension || limit <= 0) return Collections.emptyList();
        // Entries with the same text, or with the same key when the text is empty, collapse to the
        // single best hit according to isBetter.
        Map unique = new LinkedHashMap();
        for (Object entryObject : data.vectors.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObject;
            IndexEntry indexed = (IndexEntry) entry.getValue();
            if (indexed == null || indexed.vector.length != query.length) continue;
            ScoredHit candidate = new ScoredHit((String) entry.getKey(), dot(query, indexed.vector), indexed.text);
            String textKey = indexed.text.isEmpty() ? (String) entry.getKey() : indexed.text;
            ScoredHit previous = (ScoredHit) unique.get(textKey);
            if (previous == null || isBetter(candidate, previous)) unique.put(textKey, candidate);
        }
        // Heap order puts the weakest hit at the head (lowest score, and on equal scores the
        // larger key), which is exactly the hit isBetter ranks last.
        PriorityQueue<ScoredHit> top = new PriorityQueue<>(Math.max(1, limit), (first, second) -> {
            int byScore = Float.compare(first.score, second.score);
            return byScore != 0 ? byScore : second.key.compareTo(first.key);
        });
        for (Object candidateObject : unique.values()) {
            ScoredHit candidate = (ScoredHit) candidateObject;
            if (top.size() < limit) {
                top.add(candidate);
            } else if (isBetter(candidate, top.peek())) {
                top.poll();
                top.add(candidate);
            }
        }
        List result = new ArrayList(top);
        // Final order is score descending, then key ascending. Example: hits (b, 0.9), (c, 0.5),
        // (a, 0.9) with limit 2 keep a and b and return [a, b].
        result.sort(Comparator.comparingDouble((ScoredHit hit) -> hit.score).reversed().thenComparing(hit -> hit.key));
        return Collections.unmodifiableList(result);
    }

    /**
     * A higher score wins; an equal score goes to the lexicographically smaller key.
     */
    public static boolean isBetter(ScoredHit candidate, ScoredHit previous) {
        if (candidate == null) return false;
        if (previous == null) return true;
        int byScore = Float.compare(candidate.score, previous.score);
        if (byScore != 0) return byScore > 0;
        return candidate.key.compareTo(previous.key) < 0;
    }

    /**
     * Plain dot product over left's length; topK only calls it with arrays of equal length.
     */
    public static float dot(float[] left, float[] right) {
        float sum = 0f;
        for (int index = 0; index < left.length; index++) sum += left[index] * right[index];
        return sum;
    }

    /**
     * Falls back to the Throwable's toString when its message is null or blank, and to the text
     * null for a null error.
     */
    public static String messageOf(Throwable error) {
        String message = error == null ? null : error.getMessage();
        return message == null || message.trim().isEmpty() ? String.valueOf(error) : message;
    }

    /**
     * One ranked result holding the entry key, its dot-product score and the stored text; a null
     * key or text is replaced by an empty string.
     */
    public static final class ScoredHit {
        public final String key;
        public final float score;
        public final String text;

        public ScoredHit(String key, float score, String text) {
            this.key = key == null ? "" : key;
            this.score = score;
            this.text = text == null ? "" : text;
        }
    }

    public static final class IndexEntry {
        public final String text;
        public final float[] vector;

        public IndexEntry(String text, float[] vector) {
            this.text = text == null ? "" : text;
            this.vector = vector;
        }
    }

    /**
     * Parsed index: the vector length shared by all entries and an unmodifiable key-to-entry map
     * in file order.
     */
    public static final class IndexData {
        public final int dimension;
        public final Map vectors;

        public IndexData(int dimension, Map vectors) {
            this.dimension = dimension;
            this.vectors = vectors;
        }
    }
}
