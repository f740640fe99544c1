/*
 * Caches decoded platform memory vectors for each search key and ranks them against a query
 * vector. search turns its arguments into a CacheKey and reuses the cached CacheEntry. On a miss
 * it loads one through MemoryDatabase.searchPlatformVectors and CacheEntry.fromVectors.
 * rankEntries then scores every item by weighted cosine similarity and returns the best ones. The
 * static cache map and the currentBytes counter are shared state that putCache and clear keep in
 * step, within a budget of 4194304 bytes (4 MiB), evicting least recently used entries first.
 * search and clear lock on the class, while putCache and rankEntries do no locking of their own.
 */
package unnamed;

import com.cyrato.gameskill.data.local.memory.vo.MemoryRetrievedItemVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformMemoryVectorVO;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Has only static members and nested types, so its state is a single process-wide cache.
 */
public abstract class PlatformMemoryVectorCache {
    // Access-ordered, so the least recently used entry is evicted first.
    public static final Map<CacheKey, CacheEntry> cache = new LinkedHashMap(8, 0.75f, true);
    /**
     * Sum of sizeBytes over all entries now in cache. Only putCache and clear change it, so
     * putting or removing entries in the public map by other means leaves it out of step.
     */
    public static long currentBytes = 0;

    /**
     * Fixed snapshot of one decoded vector. fromVectors stores the vector's Euclidean norm in
     * score, so rankEntries reuses it instead of recomputing it for each query.
     */
    public static final class VectorItem {
        public final String content;
        public final long createdAt;
        public final float score;
        public final long sourceId;
        public final String sourceType;
        public final float[] vector;
        public final float weight;

        public VectorItem(String sourceType, long sourceId, String content, float[] vector, float score, float weight, long createdAt) {
            this.sourceType = sourceType;
            this.sourceId = sourceId;
            this.content = content;
            this.vector = vector;
            this.score = score;
            this.weight = weight;
            this.createdAt = createdAt;
        }

        public static long getCreatedAt(VectorItem item) {
            return item.createdAt;
        }

        public static String getContent(VectorItem item) {
            return item.content;
        }

        public static float getScore(VectorItem item) {
            return item.score;
        }

        public static long getSourceId(VectorItem item) {
            return item.sourceId;
        }

        public static String getSourceType(VectorItem item) {
            return item.sourceType;
        }

        public static float[] getVector(VectorItem item) {
            return item.vector;
        }

        public static float getWeight(VectorItem item) {
            return item.weight;
        }
    }

    /**
     * Items for one key plus their estimated byte size. sizeBytes is what putCache adds to and
     * subtracts from currentBytes.
     */
    public static final class CacheEntry {
        public final List<VectorItem> items;
        public final long sizeBytes;

        public CacheEntry(List<VectorItem> items, long sizeBytes) {
            this.items = items;
            this.sizeBytes = sizeBytes;
        }

        public static long getSizeBytes(CacheEntry entry) {
            return entry.sizeBytes;
        }

        public static List<VectorItem> getItems(CacheEntry entry) {
            return entry.items;
        }

        /**
         * A null or empty list gives an empty entry of size 0. search still caches that entry, so
         * later identical searches report hit with no items.
         */
        public static CacheEntry fromVectors(List<PlatformMemoryVectorVO> list) {
            List<VectorItem> items;
            if (list == null || list.isEmpty()) {
                return new CacheEntry(Collections.EMPTY_LIST, 0);
            }
            items = new ArrayList(list.size());
            long sizeBytes = 0;
            // A record is skipped, not failed, when it is null, its bytes do not decode, the
            // decoded length differs from getDim(), or its norm is zero. For example, 3072 bytes
            // decode to 768 floats and pass only if getDim() is 768.
            for (PlatformMemoryVectorVO vectorVO : list) {
                if (vectorVO != null) {
                    float[] decodeVector = PlatformMemoryVectorCache.decodeVector(vectorVO.getVector());
                    if (decodeVector != null) {
                        if (decodeVector.length == vectorVO.getDim()) {
                            // The norm is computed once here and kept as the item's score for
                            // cosine similarity.
                            float norm = PlatformMemoryVectorCache.vectorNorm(decodeVector);
                            if (norm <= 0.0f) {
                                continue;
                            } else {
                                // Null content becomes an empty string, so the size estimate and
                                // the returned items never see null.
                                String content = vectorVO.getContent() == null ? "" : vectorVO.getContent();
                                // For 768 floats and 100 characters of content, the estimate adds
                                // 768*4 + 128 + 100*2 = 3400 bytes.
                                items.add(new VectorItem(vectorVO.getSourceType(), vectorVO.getSourceId(), content, decodeVector, norm, vectorVO.getWeight(), vectorVO.getCreatedAt()));
                                // Rough estimate of the memory held by this item.
                                sizeBytes += (decodeVector.length * 4L) + 128L + (content.length() * 2L);
                            }
                        }
                    }
                }
            }
            return new CacheEntry(items, sizeBytes);
        }
    }

    /**
     * Normalized identity of a search: trimmed query, vector dimension, model, tags and scope,
     * with a null model or scope treated as an empty string.
     */
    public static final class CacheKey {
        public final int dimension;
        public final String model;
        public final String query;
        public final String scope;
        public final String tags;

        public CacheKey(String query, int dimension, String model, List<String> tagList, String scope) {
            // query must not be null here; search builds a key only after checking that the query
            // is not blank.
            this.query = query.trim();
            this.dimension = dimension;
            this.model = model == null ? "" : model.trim();
            // Tags are trimmed, blank ones dropped, and the TreeSet sorts and deduplicates them.
            // So ["b", " a", "a", ""] and ["a", "b"] both become "[a, b]" and share one cache
            // entry.
            TreeSet<String> sortedTags = new TreeSet<>();
            if (tagList != null) {
                for (String tag : tagList) {
                    if (!PlatformMemoryVectorCache.isBlankValue(tag)) {
                        sortedTags.add(tag.trim());
                    }
                }
            }
            this.tags = sortedTags.toString();
            this.scope = scope == null ? "" : scope.trim();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof CacheKey)) {
                return false;
            }
            CacheKey cacheKey = (CacheKey) obj;
            // Compares the same five fields that hashCode combines, so equal keys hash alike.
            return this.dimension == cacheKey.dimension && this.query.equals(cacheKey.query) && this.model.equals(cacheKey.model) && this.tags.equals(cacheKey.tags) && this.scope.equals(cacheKey.scope);
        }

        @Override
        public int hashCode() {
            return (((((((this.query.hashCode() * 31) + this.dimension) * 31) + this.model.hashCode()) * 31) + this.tags.hashCode()) * 31) + this.scope.hashCode();
        }
    }

    /**
     * count is the number of items in the whole cached entry, not the size of the ranked list,
     * which limit caps.
     */
    public static final class SearchResult {
        public final List<MemoryRetrievedItemVO> items;
        public final String status;
        public final int count;

        public SearchResult(List<MemoryRetrievedItemVO> items, String status, int count) {
            this.items = items;
            this.status = status;
            this.count = count;
        }

        public int getCount() {
            return this.count;
        }

        public String getStatus() {
            return this.status;
        }

        public List<MemoryRetrievedItemVO> getItems() {
            return this.items;
        }
    }

    /**
     * Returns status bypass with no items for a null database, a blank query, a null or empty
     * vector, a limit at or below zero, or a zero-norm vector. Returns hit when the key is cached,
     * loaded when fetched and cached, and oversized when fetched but too large to cache.
     */
    public static synchronized SearchResult search(MemoryDatabase memoryDatabase, String query, float[] queryVector, String model, List<String> tags, String scope, int limit) {
        synchronized (PlatformMemoryVectorCache.class) {
            if (memoryDatabase != null) {
                if (!isBlank(query)) {
                    if (queryVector != null && queryVector.length != 0) {
                        if (limit <= 0) {
                            return new SearchResult(Collections.EMPTY_LIST, "bypass", 0);
                        }
                        // The query norm is computed once and reused in every item's cosine
                        // similarity.
                        float norm = norm(queryVector);
                        if (norm <= 0.0f) {
                            return new SearchResult(Collections.EMPTY_LIST, "bypass", 0);
                        }
                        // The key's dimension is the query vector's length, so queries of
                        // different lengths never share an entry.
                        CacheKey cacheKey = new CacheKey(query, queryVector.length, model, tags, scope);
                        // In the access-ordered map this get counts as an access, which moves a
                        // hit to the most recently used end.
                        CacheEntry cacheEntry = cache.get(cacheKey);
                        String status = "hit";
                        if (cacheEntry != null) {
                            status = "hit";
                        } else {
                            try {
                                // Any Throwable from loading or decoding makes search return null
                                // instead of a SearchResult, so callers must handle null.
                                cacheEntry = CacheEntry.fromVectors(memoryDatabase.searchPlatformVectors(query, queryVector.length, model, tags, scope));
                            } catch (Throwable ignored) {
                                return null;
                            }
                            status = "loaded";
                            // An entry above 4194304 bytes is still ranked and returned but never
                            // stored, so the same query reloads it every time.
                            if (CacheEntry.getSizeBytes(cacheEntry) <= 4194304) {
                                putCache(cacheKey, cacheEntry);
                            } else {
                                status = "oversized";
                            }
                        }
                        return new SearchResult(rankEntries(cacheEntry, queryVector, norm, limit), status, CacheEntry.getItems(cacheEntry).size());
                    }
                }
            }
            return new SearchResult(Collections.EMPTY_LIST, "bypass", 0);
        }
    }

    /**
     * Does no locking of its own; search calls it while holding the class lock.
     */
    public static void putCache(CacheKey cacheKey, CacheEntry cacheEntry) {
        // When the key was already present, the old entry's size is subtracted first, so it is not
        // counted twice.
        CacheEntry previous = cache.put(cacheKey, cacheEntry);
        if (previous != null) {
            currentBytes -= CacheEntry.getSizeBytes(previous);
        }
        currentBytes += CacheEntry.getSizeBytes(cacheEntry);
        // Evict least recently used entries until the budget fits, keeping at least one.
        while (currentBytes > 4194304) {
            if (cache.size() <= 1) {
                break;
            }
            // The first entry in iteration order is the least recently used. For example, with a 3
            // MiB entry cached and a new 2 MiB one put, the 3 MiB entry is evicted and the total
            // drops to 2 MiB. The new entry is last in order, so the loop stops before reaching
            // it.
            Map.Entry<CacheKey, CacheEntry> eldest = cache.entrySet().iterator().next();
            currentBytes -= CacheEntry.getSizeBytes(eldest.getValue());
            cache.remove(eldest.getKey());
        }
        // Reached only when the one remaining entry, the one just put, is still over budget. It is
        // removed and its size taken back out.
        if (currentBytes > 4194304) {
            cache.remove(cacheKey);
            currentBytes -= CacheEntry.getSizeBytes(cacheEntry);
        }
    }

    /**
     * search calls this only with limit above zero.
     */
    public static List<MemoryRetrievedItemVO> rankEntries(CacheEntry cacheEntry, float[] queryVector, float queryNorm, int limit) {
        if (CacheEntry.getItems(cacheEntry).isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        List<MemoryRetrievedItemVO> results = new ArrayList(CacheEntry.getItems(cacheEntry).size());
        for (VectorItem vectorItem : CacheEntry.getItems(cacheEntry)) {
            // Score is cosine similarity times the weight clamped at zero, so a negative weight
            // gives 0. For cosine 0.8 and weight 0.5 the score is 0.4.
            double score = cosineSimilarity(queryVector, queryNorm, VectorItem.getVector(vectorItem), VectorItem.getScore(vectorItem)) * Math.max(VectorItem.getWeight(vectorItem), 0.0f);
            MemoryRetrievedItemVO memoryRetrievedItemVO = new MemoryRetrievedItemVO();
            memoryRetrievedItemVO.setSourceType(VectorItem.getSourceType(vectorItem));
            memoryRetrievedItemVO.setSourceId(String.valueOf(VectorItem.getSourceId(vectorItem)));
            memoryRetrievedItemVO.setContent(VectorItem.getContent(vectorItem));
            memoryRetrievedItemVO.setScore(Double.valueOf(score));
            memoryRetrievedItemVO.setWeight((double) VectorItem.getWeight(vectorItem));
            memoryRetrievedItemVO.setReason("platform_vector");
            memoryRetrievedItemVO.setCreatedAt(VectorItem.getCreatedAt(vectorItem));
            results.add(memoryRetrievedItemVO);
        }
        // Sorts by score, highest first. Collections.sort is stable, so items with equal scores
        // keep the order in which they were loaded.
        Collections.sort(results, new Comparator<MemoryRetrievedItemVO>() {
            @Override
            public int compare(MemoryRetrievedItemVO first, MemoryRetrievedItemVO second) {
                return Double.compare(scoreOf(second), scoreOf(first));
            }
        });
        if (results.size() > limit) {
            // Copies the head of the list so the result is not a view backed by the full list.
            return new ArrayList(results.subList(0, limit));
        }
        return results;
    }

    /**
     * Treats a null item or null score as 0, so the comparator does not fail on them.
     */
    public static double scoreOf(MemoryRetrievedItemVO memoryRetrievedItemVO) {
        return (memoryRetrievedItemVO == null || memoryRetrievedItemVO.getScore() == null) ? 0.0d : memoryRetrievedItemVO.getScore().doubleValue();
    }

    public static float[] decodeVector(byte[] bytes) {
        return bytesToFloats(bytes);
    }

    public static boolean isBlankValue(String text) {
        return isBlank(text);
    }

    public static float vectorNorm(float[] vector) {
        return norm(vector);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Reads little-endian 4-byte floats. Returns null for null, empty, or lengths not divisible by
     * 4; for example, 12 bytes give 3 floats and 10 bytes give null.
     */
    public static float[] bytesToFloats(byte[] bytes) {
        if (bytes == null || bytes.length == 0 || bytes.length % 4 != 0) {
            return null;
        }
        float[] floats = new float[bytes.length / 4];
        ByteBuffer order = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < floats.length; i++) {
            floats[i] = order.getFloat();
        }
        return floats;
    }

    /**
     * Euclidean length, summed in float. An all-zero vector gives 0, which every caller treats as
     * unusable.
     */
    public static float norm(float[] vector) {
        float sum = 0.0f;
        for (float value : vector) {
            sum += value * value;
        }
        return (float) Math.sqrt(sum);
    }

    /**
     * Returns 0 when either norm is not positive or the lengths differ. Otherwise it returns the
     * dot product divided by the product of the norms, within -1 to 1 up to rounding when the
     * norms belong to the vectors.
     */
    public static float cosineSimilarity(float[] first, float firstNorm, float[] second, float secondNorm) {
        if (firstNorm <= 0.0f || secondNorm <= 0.0f || first.length != second.length) {
            return 0.0f;
        }
        float dot = 0.0f;
        for (int i = 0; i < first.length; i++) {
            dot += first[i] * second[i];
        }
        return dot / (firstNorm * secondNorm);
    }

    /**
     * Empties the map and zeroes currentBytes together under the class lock, so the counter
     * matches the empty map.
     */
    public static synchronized void clear() {
        synchronized (PlatformMemoryVectorCache.class) {
            cache.clear();
            currentBytes = 0L;
        }
    }
}
