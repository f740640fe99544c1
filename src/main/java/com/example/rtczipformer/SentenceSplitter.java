/*
 * Breaks text into speakable sentences in two ways. splitSentences cuts a whole string in one
 * pass, while SentenceBuffer collects streamed fragments and keeps asking findSplitPoint for the
 * next cut, holding the remainder for later input. Both paths cut at newlines, after strong
 * sentence-ending punctuation once enough speech characters have gathered, and after weak
 * punctuation only at 60 or more. Speech characters are letters, digits and CJK code points; a
 * piece with none is dropped.
 */
package com.example.rtczipformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 句子切分工具：把流式文本切成句子列表。
 */
public abstract class SentenceSplitter {
    /**
     * Result of a cut. head is the buffer up to and including the cut character, and tail is
     * everything after it; neither is trimmed or cleaned.
     */
    public static final class SplitResult {
        public final String head;
        public final String tail;

        public SplitResult(String head, String tail) {
            this.head = head;
            this.tail = tail;
        }
    }

    public static final class SentenceBuffer {
        public final StringBuilder buffer = new StringBuilder();
        /**
         * Stays true until the buffer keeps its first sentence. While it is true, a strong end
         * splits at any length, so the first sentence of a stream can be very short. flush sets it
         * back to true.
         */
        public boolean first = true;

        /**
         * Returns only complete sentences. Whatever follows the last cut stays in buffer until
         * more text arrives or flush is called. Null or empty input is ignored and returns an
         * empty list.
         */
        public List<String> feed(String text) {
            if (text == null || !text.isEmpty() == false) {
                return Collections.emptyList();
            }
            buffer.append(text);
            List<String> out = new ArrayList<>();
            SplitResult result;
            while ((result = findSplitPoint(buffer, first)) != null) {
                addSentence(out, result.head);
                // The buffer is replaced by the tail, so the next scan starts after the cut. Each
                // cut consumes at least one code point, so the loop always ends.
                buffer.setLength(0);
                buffer.append(result.tail);
                // first turns false only once a sentence was actually kept. A cut whose head held
                // no speech content leaves it true.
                if (!out.isEmpty()) {
                    first = false;
                }
            }
            return out;
        }

        /**
         * Emits whatever is left as a final sentence, provided it has speech content after bracket
         * removal, and readies the buffer for a new stream.
         */
        public List<String> flush() {
            List<String> out = new ArrayList<>();
            addSentence(out, buffer.toString());
            buffer.setLength(0);
            first = true;
            return out;
        }
    }

    /**
     * Unlike findSplitPoint, this pass does not track brackets and always uses the 20-character
     * floor for strong ends. Example: "好。" followed by 25 ideographs and a closing "。" gives one
     * sentence, because at the first end only 1 speech character has gathered.
     */
    public static List<String> splitSentences(String text) {
        String source = text == null ? "" : text.trim();
        if (source.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder(source.length());
        for (int i = 0; i < source.length(); ) {
            int cp = source.codePointAt(i);
            i += Character.charCount(cp);
            if (isNewline(cp)) {
                flushSentence(out, current);
                continue;
            }
            if (isSentenceEnd(cp) || isWeakPunctuation(cp)) {
                current.appendCodePoint(cp);
                int minLen = isSentenceEnd(cp) ? 20 : 60;
                if (countSpeechChars(current) >= minLen) {
                    flushSentence(out, current);
                }
                continue;
            }
            current.appendCodePoint(cp);
        }
        flushSentence(out, current);
        return out;
    }

    /**
     * Scans from the start for the first allowed cut and returns null if none exists yet. Example
     * with first=false: in "你好。世界" the cut after "。" has 2 speech characters, below 20, so the
     * scan goes on and returns null.
     */
    public static SplitResult findSplitPoint(CharSequence buffer, boolean first) {
        int minLen = first ? 0 : 20;
        int bracket = 0;
        for (int i = 0; i < buffer.length(); ) {
            int cp = Character.codePointAt(buffer, i);
            final int cpLen = Character.charCount(cp);
            // 括号内的内容不参与切分
            if (isOpenBracket(cp)) {
                bracket++;
                i += cpLen;
                continue;
            }
            if (isCloseBracket(cp)) {
                // Clamped at zero so that a stray closing bracket does not cancel out a later
                // opening one.
                bracket = Math.max(0, bracket - 1);
                i += cpLen;
                continue;
            }
            if (bracket > 0) {
                i += cpLen;
                continue;
            }
            i += cpLen;
            // A newline outside brackets cuts at once whatever minLen is, and the newline stays at
            // the end of head.
            if (isNewline(cp)) {
                return splitAt(buffer, i);
            }
            if (isSentenceEnd(cp) || isWeakPunctuation(cp)) {
                // A run of marks such as "?!" is kept together, because the cut can only fall
                // after the last mark of the run.
                if (i < buffer.length()) {
                    int next = Character.codePointAt(buffer, i);
                    if (isSentenceEnd(next) || isWeakPunctuation(next)) {
                        continue;
                    }
                }
                // Length is measured with bracketed text removed, so characters inside brackets
                // never count toward minLen or 60.
                String head = stripBracketedText(buffer.subSequence(0, i).toString());
                int headLen = countSpeechChars(head);
                if (isSentenceEnd(cp) && headLen >= minLen) {
                    return splitAt(buffer, i);
                }
                if (isWeakPunctuation(cp) && headLen >= 60) {
                    return splitAt(buffer, i);
                }
            }
        }
        return null;
    }

    public static SplitResult splitAt(CharSequence buffer, int end) {
        return new SplitResult(
                buffer.subSequence(0, end).toString(),
                buffer.subSequence(end, buffer.length()).toString());
    }

    /**
     * Removes bracketed text before trimming, while flushSentence keeps brackets as they are.
     */
    public static void addSentence(List<String> out, String text) {
        String cleaned = stripBracketedText(text).trim();
        if (cleaned.isEmpty() || !hasSpeechContent(cleaned)) {
            return;
        }
        out.add(cleaned);
    }

    public static void flushSentence(List<String> out, StringBuilder current) {
        String cleaned = current.toString().trim();
        current.setLength(0);
        if (cleaned.isEmpty() || !hasSpeechContent(cleaned)) {
            return;
        }
        out.add(cleaned);
    }

    public static boolean hasSpeechContent(String text) {
        return countSpeechChars(text) > 0;
    }

    public static int countSpeechChars(CharSequence text) {
        if (text == null) {
            return 0;
        }
        int count = 0;
        String value = text.toString();
        for (int i = 0; i < value.length(); ) {
            int cp = value.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isLetterOrDigit(cp) || isCjkCodePoint(cp)) {
                count++;
            }
        }
        return count;
    }

    public static boolean isCjkCodePoint(int cp) {
        return (cp >= 0x4E00 && cp <= 0x9FFF)
                || (cp >= 0x3400 && cp <= 0x4DBF)
                || (cp >= 0x20000 && cp <= 0x2A6DF)
                || (cp >= 0x2A700 && cp <= 0x2B73F)
                || (cp >= 0x2B740 && cp <= 0x2B81F)
                || (cp >= 0x2B820 && cp <= 0x2CEAF);
    }

    /**
     * Drops every bracket mark and all text between matching pairs, counting depth so nested pairs
     * work. An opening bracket that is never closed removes the rest of the string.
     */
    public static String stripBracketedText(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        int bracket = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (isOpenBracket(cp)) {
                bracket++;
                continue;
            }
            if (isCloseBracket(cp)) {
                bracket = Math.max(0, bracket - 1);
                continue;
            }
            if (bracket == 0) {
                out.appendCodePoint(cp);
            }
        }
        return out.toString();
    }

    public static boolean isSentenceEnd(int cp) {
        return cp == 0x3002
                || cp == 0xFF01
                || cp == '!'
                || cp == 0xFF1F
                || cp == '?'
                || cp == 0xFF1B;
    }

    public static boolean isNewline(int cp) {
        return cp == '\n'
                || cp == '\r';
    }

    public static boolean isWeakPunctuation(int cp) {
        return cp == 0xFF0C
                || cp == ','
                || cp == '~'
                || cp == 0xFF5E
                || cp == 0x2026;
    }

    public static boolean isOpenBracket(int cp) {
        return cp == '('
                || cp == '['
                || cp == 0xFF08
                || cp == 0x3010;
    }

    public static boolean isCloseBracket(int cp) {
        return cp == ')'
                || cp == ']'
                || cp == 0xFF09
                || cp == 0x3011;
    }
}
