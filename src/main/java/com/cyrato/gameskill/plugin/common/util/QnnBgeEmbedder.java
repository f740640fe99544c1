/*
 * Turns text into a float vector by tokenizing it the way WordPiece models expect and passing the
 * token ids to a native library loaded when the class first initializes. The constructor reads the
 * vocabulary asset once and resolves the special token ids, and getInstance shares one object
 * built from the application context. initialize must succeed before embed is useful, since embed
 * returns null until the native side reports success. embed runs encode, which chains tokenize,
 * splitWordPiece and tokenId into fixed 128-slot id and mask arrays, then calls nativeInfer.
 * initialize and embed lock on the same object, so inference never overlaps with native setup.
 */
package com.cyrato.gameskill.plugin.common.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AnalyticsLogger;
import unnamed.AppLogger;

public final class QnnBgeEmbedder {
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully constructed object
     * published by another thread.
     */
    public static volatile QnnBgeEmbedder instance;

    static {
        // Runs when the class is first initialized, so a missing native library throws before any
        // instance can be built.
        System.loadLibrary("qnn_bge_inference");
    }

    public final Map<String, Integer> vocab;
    public final int padId;
    public final int clsId;
    public final int sepId;
    public final int unkId;
    public boolean initialized;

    public QnnBgeEmbedder(Context context) throws IOException {
        // Each vocabulary line's zero-based position becomes its token id.
        this.vocab = loadVocab(context.getAssets(), "tokenizer/vocab.txt");
        // Each special id falls back to the fixed number only when the vocabulary has no such
        // entry.
        this.padId = tokenId("[PAD]", 0);
        this.clsId = tokenId("[CLS]", 101);
        this.sepId = tokenId("[SEP]", 102);
        this.unkId = tokenId("[UNK]", 100);
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check stops two racing threads from both constructing one. Contexts passed after the first
     * successful call are ignored.
     */
    public static QnnBgeEmbedder getInstance(Context context) throws IOException {
        if (instance == null) {
            synchronized (QnnBgeEmbedder.class) {
                if (instance == null) {
                    instance = new QnnBgeEmbedder(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Once native init has succeeded, later calls return true without touching native code; a
     * failed attempt leaves initialized false, so the next call retries.
     */
    public boolean initialize(Context context) {
        synchronized (this) {
            if (initialized) {
                return true;
            }
            AnalyticsLogger.logEvent("bge_embedding", "init.before", "model=qnn_bge");
            initialized = nativeInit(
                    context.getAssets(),
                    context.getFilesDir().getAbsolutePath(),
                    context.getApplicationInfo().nativeLibraryDir
            );
            AnalyticsLogger.logEvent("bge_embedding", initialized ? "init.after" : "init.failed", "model=qnn_bge");
            AppLogger.info("QnnBgeEmbedder", "init: " + (initialized ? "OK" : "FAIL"));
            return initialized;
        }
    }

    public float[] embed(String text) {
        synchronized (this) {
            if (!initialized) {
                AppLogger.error("QnnBgeEmbedder", "not initialized");
                return null;
            }
            // Null text is treated as empty, which still encodes to [CLS] [SEP] followed by
            // padding.
            if (text == null) {
                text = "";
            }
            AnalyticsLogger.logEvent("bge_embedding", "embed.before", "chars=" + text.length());
            EncodedInput encoded = encode(text);
            // The third array is freshly zero-filled, so every position gets the same token type
            // id.
            float[] vector = nativeInfer(encoded.inputIds, encoded.attentionMask, new int[128]);
            AnalyticsLogger.logEvent("bge_embedding", "embed.after", "vectorDim=" + (vector == null ? 0 : vector.length));
            return vector;
        }
    }

    public final EncodedInput encode(String text) {
        List<String> rawTokens = tokenize(text);
        List<String> wordpieces = new ArrayList<>();
        for (String token : rawTokens) {
            // Whole tokens found in the vocabulary stay as one piece; all others go through the
            // greedy subword split.
            if (vocab.containsKey(token)) {
                wordpieces.add(token);
            } else {
                wordpieces.addAll(splitWordPiece(token));
            }
        }

        List<Integer> ids = new ArrayList<>();
        ids.add(clsId);
        for (String token : wordpieces) {
            // Every piece is a vocabulary entry or the literal [UNK], so the unkId fallback only
            // applies when the vocabulary itself lacks [UNK].
            ids.add(tokenId(token, unkId));
        }
        ids.add(sepId);
        // Truncate to the fixed sequence length, keeping a trailing [SEP]
        if (ids.size() > 128) {
            // Example: 200 ids are cut to the first 127, dropping the final [SEP], so one is
            // appended to make exactly 128. If index 126 already holds sepId, the list stays at
            // 127 and is padded.
            ids = new ArrayList<>(ids.subList(0, 127));
            if (ids.get(ids.size() - 1) != sepId) {
                ids.add(sepId);
            }
        }

        int[] inputIds = new int[128];
        int[] attentionMask = new int[128];
        int i = 0;
        // After truncation ids never exceed 128, so the i < 128 bound is only a guard.
        for (; i < ids.size() && i < 128; i++) {
            inputIds[i] = ids.get(i);
            attentionMask[i] = 1;
        }
        // Remaining slots get the pad id and a zero mask, so the model ignores them.
        for (; i < 128; i++) {
            inputIds[i] = padId;
            attentionMask[i] = 0;
        }
        return new EncodedInput(inputIds, attentionMask);
    }

    /**
     * Splits on whitespace, emits each CJK character and each punctuation character as its own
     * token, and lowercases everything else into running words. Example: "Hi, 世界" gives [hi, ",",
     * 世, 界].
     */
    public final List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // codePointAt combines a surrogate pair that starts at i, whereas ch alone is only its
            // first half.
            int codePoint = text.codePointAt(i);
            if (isWhitespace(ch)) {
                flushToken(current, tokens);
            } else if (Character.charCount(codePoint) == 2 && isCjkCodePoint(codePoint)) {
                flushToken(current, tokens);
                tokens.add(new String(Character.toChars(codePoint)));
                i++;
            } else if (isCjk(ch) || isPunctuation(ch)) {
                flushToken(current, tokens);
                tokens.add(String.valueOf(ch));
            } else {
                current.append(Character.toLowerCase(ch));
            }
        }
        flushToken(current, tokens);
        return tokens;
    }

    /**
     * An empty builder adds nothing, so runs of whitespace or adjacent punctuation never yield
     * empty tokens; resetting the length lets the same builder collect the next word.
     */
    public final void flushToken(StringBuilder current, List<String> tokens) {
        if (current.length() <= 0) {
            return;
        }
        tokens.add(current.toString());
        current.setLength(0);
    }

    // Greedy longest-match-first WordPiece split; any unmatched remainder makes the whole word [UNK]
    public final List<String> splitWordPiece(String token) {
        // Example: if the vocabulary holds "play" and "##ing" but not "playing", the result is
        // [play, ##ing]. Every piece after the first is looked up with the ## prefix.
        List<String> pieces = new ArrayList<>();
        int start = 0;
        while (start < token.length()) {
            int end = token.length();
            String match = null;
            while (start < end) {
                String substring = token.substring(start, end);
                if (start > 0) {
                    substring = "##" + substring;
                }
                if (vocab.containsKey(substring)) {
                    match = substring;
                    break;
                }
                // Shrinking end one char at a time means the longest candidate is always tried
                // first.
                end--;
            }
            if (match == null) {
                pieces.clear();
                pieces.add("[UNK]");
                return pieces;
            }
            pieces.add(match);
            start = end;
        }
        return pieces;
    }

    public final int tokenId(String token, int fallback) {
        Integer value = vocab.get(token);
        return value == null ? fallback : value;
    }

    public final boolean isWhitespace(char ch) {
        return Character.isWhitespace(ch);
    }

    public final boolean isCjk(char ch) {
        return isCjkCodePoint(ch);
    }

    /**
     * Passing a full code point lets the supplementary extension blocks B to D match; isCjk passes
     * a single char, so only the BMP blocks can match through it.
     */
    private boolean isCjkCodePoint(int codePoint) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_C
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_D
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT;
    }

    /**
     * Only the Unicode punctuation categories count, so symbols such as $ or + stay inside words.
     */
    public final boolean isPunctuation(char ch) {
        int type = Character.getType(ch);
        return type == Character.CONNECTOR_PUNCTUATION
                || type == Character.DASH_PUNCTUATION
                || type == Character.START_PUNCTUATION
                || type == Character.END_PUNCTUATION
                || type == Character.INITIAL_QUOTE_PUNCTUATION
                || type == Character.FINAL_QUOTE_PUNCTUATION
                || type == Character.OTHER_PUNCTUATION;
    }

    /**
     * Lines are trimmed before use, and a repeated line keeps its later index because put
     * overwrites the earlier one.
     */
    public final Map<String, Integer> loadVocab(AssetManager assetManager, String assetPath) throws IOException {
        Map<String, Integer> result = new HashMap<>();
        try (InputStream inputStream = assetManager.open(assetPath);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            String line;
            int idx = 0;
            while ((line = reader.readLine()) != null) {
                result.put(line.trim(), idx++);
            }
        }
        return result;
    }

    /**
     * Holds the two arrays built by encode as given, without copying them.
     */
    public static final class EncodedInput {
        public final int[] inputIds;
        public final int[] attentionMask;

        public EncodedInput(int[] inputIds, int[] attentionMask) {
            this.inputIds = inputIds;
            this.attentionMask = attentionMask;
        }
    }

    /**
     * Its boolean result becomes the initialized flag.
     */
    private native boolean nativeInit(AssetManager assetManager, String filesDir, String nativeLibraryDir);

    /**
     * Called only from embed under the instance lock; a null result is passed on to the caller
     * unchanged.
     */
    private native float[] nativeInfer(int[] inputIds, int[] attentionMask, int[] tokenTypeIds);
}
