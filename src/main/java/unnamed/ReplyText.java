package unnamed;

import java.util.regex.Pattern;

/**
 * Clean-up of LLM reply text: drops thinking blocks and Markdown marks for display, and line breaks
 * and bracketed asides for speech.
 */
public abstract class ReplyText {
    private static final Pattern THINK_BLOCK = Pattern.compile("(?s)<think>.*?(</think>|$)");
    private static final Pattern MARKDOWN = Pattern.compile("(\\*\\*|__|`+|^#+\\s*|^\\s*[-*+]\\s+|^\\s*>\\s*)",
            Pattern.MULTILINE);
    private static final Pattern BRACKETED = Pattern.compile("[(（\\[【][^()（）\\[\\]【】]*[)）\\]】]");
    private static final Pattern BLANKS = Pattern.compile("\\s+");

    /** Reply text for display and memory; null becomes "". */
    public static String clean(String text) {
        if (text == null) {
            return "";
        }
        String cleaned = THINK_BLOCK.matcher(text).replaceAll("");
        cleaned = MARKDOWN.matcher(cleaned).replaceAll("");
        return cleaned.trim();
    }

    /** Reply text for TTS: one line, without bracketed asides. */
    public static String forSpeech(String text) {
        String cleaned = BRACKETED.matcher(clean(text)).replaceAll("");
        return BLANKS.matcher(cleaned).replaceAll(" ").trim();
    }

    /** The answer part of a raw completion. */
    public static String extract(String completion) {
        return clean(completion);
    }
}
