/*
 * Turns text into float-vector embeddings, trying the QNN embedder first and falling back to the
 * TextEmbedder, with a small shared cache in front. embedCached looks up a hashed key, calls embed
 * on a miss and stores any non-empty result, while embedInBackground skips the cache and uses the
 * coordinator's background lane. A process-wide volatile flag, once set by a QNN failure, sends
 * every later call straight to the fallback. Cached vectors are copied in and out, so callers
 * cannot alter stored arrays.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.cyrato.gameskill.plugin.common.util.QnnBgeEmbedder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class PlatformMemoryEmbedding {

    /**
     * Set to true on any QNN initialization failure or thrown error and never cleared in this
     * class, so QNN stays off for the rest of the process.
     */
    public static volatile boolean qnnDisabled;
    private static final long CACHE_TTL_MS = 30_000L;
    private static final int MAX_CACHE_SIZE = 32;
    /**
     * Access-ordered LinkedHashMap: each get moves the entry to the end, and when a put makes the
     * size 33 the least recently used entry is dropped, keeping at most 32. Because even get
     * reorders entries, every access, reads included, is done under synchronized(cache).
     */
    public static final Map<String, CacheEntry> cache =
            new LinkedHashMap<String, CacheEntry>(MAX_CACHE_SIZE + 1, 0.75f, true) {
                @Override
                public boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
                    return size() > MAX_CACHE_SIZE;
                }
            };

    public static Embedding embedInBackground(Context context, String text) {
        return embed(context, text, true);
    }

    public static Embedding embedCached(Context context, String text) {
        Context appContext = context == null ? null : context.getApplicationContext();
        if (appContext == null || TextUtils.isEmpty(text)) {
            return null;
        }
        String key = cacheKey(text, qnnDisabled ? "" : "");
        Embedding embedding = getCached(key);
        if (embedding != null) {
            return embedding;
        }
        embedding = embed(appContext, text, false);
        if (embedding != null) {
            putCached(cacheKey(text, embedding.source), embedding);
        }
        return embedding;
    }

    public static Embedding embed(Context context, String text, boolean background) {
        Context appContext = context == null ? null : context.getApplicationContext();
        if (appContext == null || TextUtils.isEmpty(text)) {
            return null;
        }

        if (!qnnDisabled) {
            try {
                Context finalAppContext = appContext;
                float[] values = background
                        ? (float[]) QnnSerialCoordinator.runBackground("", "platform-memory-embed-qnn-background", () -> {
                            // Rechecked inside the task because another call may have disabled QNN
                            // between submission and execution.
                            if (qnnDisabled) {
                                return null;
                            }
                            QnnBgeEmbedder embedder = QnnBgeEmbedder.getInstance(finalAppContext);
                            if (!embedder.initialize(finalAppContext)) {
                                // An initialization failure disables QNN for the process and
                                // returns null, which sends this call on to the fallback below.
                                qnnDisabled = true;
                                AppLogger.warning("PlatformMemoryEmbedding",
                                        "QNN embedding initialization failed, disabling QNN and falling back to ONNX for this process");
                                return null;
                            }
                            return embedder.embed(text);
                        })
                        : (float[]) QnnSerialCoordinator.runNormal("", "platform-memory-embed-qnn-query", () -> {
                            if (qnnDisabled) {
                                return null;
                            }
                            QnnBgeEmbedder embedder = QnnBgeEmbedder.getInstance(finalAppContext);
                            if (!embedder.initialize(finalAppContext)) {
                                qnnDisabled = true;
                                AppLogger.warning("PlatformMemoryEmbedding",
                                        "QNN embedding initialization failed, disabling QNN and falling back to ONNX for this process");
                                return null;
                            }
                            return embedder.embed(text);
                        });
                // A null or empty QNN result falls through to the fallback without disabling QNN.
                if (values != null && values.length > 0) {
                    return new Embedding(values, "");
                }
            } catch (Throwable throwable) {
                // Any throwable from the coordinator, the embedder or the cast also disables QNN
                // permanently.
                qnnDisabled = true;
                AppLogger.warning("PlatformMemoryEmbedding",
                        "QNN embedding unavailable, disabling QNN and falling back to ONNX: " + describeError(throwable));
            }
        }

        try {
            float[] values = TextEmbedder.getInstance(appContext).embed(text);
            // Empty vectors map to null, and fallback failures are logged and return null instead
            // of propagating.
            return values == null || values.length == 0 ? null : new Embedding(values, "");
        } catch (Throwable throwable) {
            AppLogger.warning("PlatformMemoryEmbedding", "ONNX embedding failed: " + describeError(throwable));
            return null;
        }
    }

    public static Embedding getCached(String key) {
        long now = System.currentTimeMillis();
        synchronized (cache) {
            CacheEntry entry = cache.get(key);
            if (entry == null) {
                return null;
            }
            // Expiry is checked lazily on read with a strict comparison: an entry stored at t=1000
            // expires at 31000, is still returned at 31000 and is removed at 31001.
            if (entry.expiresAt < now) {
                cache.remove(key);
                return null;
            }
            return entry.toEmbedding();
        }
    }

    public static void putCached(String key, Embedding embedding) {
        // Null or empty vectors are never cached, so a cache hit always carries at least one
        // value.
        if (embedding == null || embedding.values == null || embedding.values.length == 0) {
            return;
        }
        synchronized (cache) {
            cache.put(key, new CacheEntry(embedding, System.currentTimeMillis() + CACHE_TTL_MS));
        }
    }

    public static String cacheKey(String text, String prefix) {
        // Text is trimmed before hashing, so inputs that differ only in leading or trailing
        // whitespace share a key.
        String normalized = text == null ? "" : text.trim();
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(normalized.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(prefix);
            builder.append(':');
            // Only the first 8 of the 32 SHA-256 bytes go into the key.
            for (int i = 0; i < hash.length && i < 8; i++) {
                builder.append(String.format(Locale.US, "", hash[i]));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Used only when SHA-256 is unavailable; String.hashCode of the trimmed text collides
            // far more easily.
            return prefix + ":" + normalized.hashCode();
        }
    }

    public static String describeError(Throwable throwable) {
        // Returns the message when present, otherwise String.valueOf, which gives the throwable's
        // toString or "null".
        return throwable == null || throwable.getMessage() == null
                ? String.valueOf(throwable)
                : throwable.getMessage();
    }

    /**
     * Packs the vector as little-endian floats; null for a missing or empty vector.
     */
    public static byte[] toBytes(float[] values) {
        if (values == null || values.length == 0) {
            return null;
        }
        // Four bytes per float, so for example a 384-value vector packs into 1536 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }

    public static final class CacheEntry {

        public final float[] values;
        public final String source;
        public final long expiresAt;

        public CacheEntry(Embedding embedding, long expiresAt) {
            // Copies the vector so later changes to the caller's array do not reach the cache.
            this.values = embedding.values.clone();
            this.source = embedding.source;
            this.expiresAt = expiresAt;
        }

        public Embedding toEmbedding() {
            // Hands out a fresh copy on every hit, so callers may modify the result.
            return new Embedding(values.clone(), source);
        }
    }

    public static final class Embedding {

        public final float[] values;
        public final String source;

        public Embedding(float[] values, String source) {
            this.values = values;
            this.source = source;
        }
    }
}
