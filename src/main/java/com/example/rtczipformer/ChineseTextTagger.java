/*
 * Keeps the input strings that, once trimmed, contain at least one letter, digit or CJK code
 * point, and labels each kept string with the fixed language value "Chinese" without checking its
 * script any further.
 */
package com.example.rtczipformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ChineseTextTagger {
    /** 带语言标签的文本。 */
    public static final class TaggedText {
        public final String text;
        public final String language;

        public TaggedText(String text, String language) {
            this.text = text;
            this.language = language;
        }
    }

    /**
     * Null or empty input gives an immutable empty list. Null elements are treated as empty and
     * dropped, and input order is kept, so [" 好 ", "...", null] gives one entry, "好".
     */
    public static List<TaggedText> tagChineseText(List<String> texts) {
        if (texts == null || texts.isEmpty()) {
            return Collections.emptyList();
        }
        List<TaggedText> result = new ArrayList<>();
        for (String text : texts) {
            String cleaned = text == null ? "" : text.trim();
            if (cleaned.isEmpty() || !containsSpeakable(cleaned)) {
                continue;
            }
            result.add(new TaggedText(cleaned, "Chinese"));
        }
        return result;
    }

    public static boolean containsSpeakable(CharSequence text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int cp = Character.codePointAt(text, i);
            i += Character.charCount(cp);
            if (Character.isLetterOrDigit(cp) || isCjkChar(cp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches six inclusive ranges. Four of them lie above 0xFFFF, which is why callers pass full
     * code points rather than single chars.
     */
    public static boolean isCjkChar(int cp) {
        return (cp >= 0x4E00 && cp <= 0x9FFF)
                || (cp >= 0x3400 && cp <= 0x4DBF)
                || (cp >= 0x20000 && cp <= 0x2A6DF)
                || (cp >= 0x2A700 && cp <= 0x2B73F)
                || (cp >= 0x2B740 && cp <= 0x2B81F)
                || (cp >= 0x2B820 && cp <= 0x2CEAF);
    }
}
