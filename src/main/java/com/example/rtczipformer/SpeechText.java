/*
 * Prepares reply text for speech and feeds it to a batching scheduler. synthesizeSegments splits
 * the text into sentences, cleans each with normalizeForSpeech and queues the non-empty ones. It
 * then signals the end of the stream and blocks until the scheduler is idle or the timeout passes.
 * normalizeForSpeech puts back a closing mark that cleaning removed, judged by
 * isTerminalPunctuation.
 */
package com.example.rtczipformer;

import android.text.TextUtils;

import java.util.List;

import unnamed.DebugLog;
import unnamed.Precondition;
import unnamed.ReplyText;

/** TTS text normalization and segmented speech delivery. */
public abstract class SpeechText {
    /**
     * If cleaning drops the final mark, it is appended again; e.g. if "Hi!" were cleaned to "Hi",
     * the result would be "Hi!". Cleaned text that is null or empty gives "".
     */
    public static String normalizeForSpeech(String text) {
        String cleaned = ReplyText.forSpeech(text);
        if (TextUtils.isEmpty(cleaned)) return "";
        String original = text == null ? "" : text.trim();
        if (!original.isEmpty()) {
            // Reads the last code point, not the last char, so a surrogate pair is treated as one
            // character.
            int last = original.codePointBefore(original.length());
            if (isTerminalPunctuation(last) && !endsWithTerminalPunctuation(cleaned)) {
                cleaned += new String(Character.toChars(last));
            }
        }
        return cleaned.trim();
    }

    public static boolean endsWithTerminalPunctuation(String text) {
        if (TextUtils.isEmpty(text)) return false;
        return isTerminalPunctuation(text.codePointBefore(text.length()));
    }

    /**
     * Tests a fixed set of code point ranges; countSpeechChars counts any match as a speech
     * character.
     */
    public static boolean isCjkCodePoint(int c) {
        return (c >= 0x4E00 && c <= 0x9FFF)
                || (c >= 0x3400 && c <= 0x4DBF)
                || (c >= 0x20000 && c <= 0x2A6DF)
                || (c >= 0x2A700 && c <= 0x2B73F)
                || (c >= 0x2B740 && c <= 0x2B81F)
                || (c >= 0x2B820 && c <= 0x2CEAF);
    }

    /**
     * Besides sentence enders it also accepts commas and tildes, so a clause break counts as
     * terminal here.
     */
    public static boolean isTerminalPunctuation(int c) {
        return c == 0x3002 || c == 0xFF1F || c == 0xFF01
                || c == '?' || c == '!' || c == 0xFF1B
                || c == 0xFF0C || c == ',' || c == '~' || c == 0xFF5E
                || c == 0x2026;
    }

    /**
     * Waits a fixed 120000 ms for the scheduler to go idle.
     */
    public static void synthesize(String text, TtsBatchScheduler.Speaker speaker) throws Exception {
        synthesizeSegments(text, speaker, 120000L);
    }

    public static void synthesizeSegments(String text, TtsBatchScheduler.Speaker speaker,
            long timeoutMs) throws Exception {
        // The return stops here in case Precondition.fail returns normally.
        if (speaker == null) {
            Precondition.fail("speaker is null");
            return;
        }
        String inputText = text == null ? "" : text.trim();
        if (inputText.isEmpty()) return;
        List<String> sourceSentences = SentenceSplitter.splitSentences(inputText);
        if (sourceSentences.isEmpty()) return;

        if (DebugLog.isEnabled()) {
            DebugLog.log("LLM同款入口: 原文进入分段器"
                    + ", len=" + inputText.length()
                    + ", speechLen=" + countSpeechChars(inputText)
                    + ", text=\"" + inputText + "\"");
            DebugLog.log("LLM同款入口: 标点切分结果 " + sourceSentences.size()
                    + " 段。注意：后续 600ms 批量合并可能会把多段合成一次 TTS 请求。");
            for (int i = 0; i < sourceSentences.size(); i++) {
                String source = sourceSentences.get(i);
                DebugLog.log("  切分段[" + (i + 1) + "/" + sourceSentences.size() + "]"
                        + " len=" + source.length()
                        + ", speechLen=" + countSpeechChars(source)
                        + ", text=\"" + source + "\"");
            }
        }

        // try-with-resources closes the scheduler even when awaitIdle throws; onStreamDone is
        // called only after all chunks are queued.
        try (TtsBatchScheduler scheduler = new TtsBatchScheduler(speaker)) {
            for (String sentence : sourceSentences) {
                String clean = normalizeForSpeech(sentence);
                if (DebugLog.isEnabled()) {
                    DebugLog.log("  清洗段: before=\"" + sentence + "\" -> after=\""
                            + clean + "\""
                            + (sentence.equals(clean) ? " [未改动]" : " [清洗/补回尾标点]"));
                }
                // Segments that clean to nothing are skipped, so no empty chunk reaches the
                // scheduler.
                if (!TextUtils.isEmpty(clean)) scheduler.onChunk(clean);
            }
            scheduler.onStreamDone();
            scheduler.awaitIdle(timeoutMs);
        }
    }

    /**
     * Counts letters, digits and code points in the isCjkCodePoint ranges, skipping spaces and
     * punctuation; e.g. "Hi, 42" gives 4.
     */
    public static int countSpeechChars(CharSequence text) {
        if (text == null) return 0;
        int count = 0;
        for (int index = 0; index < text.length(); ) {
            int c = Character.codePointAt(text, index);
            index += Character.charCount(c);
            if (Character.isLetterOrDigit(c) || isCjkCodePoint(c)) count++;
        }
        return count;
    }
}
