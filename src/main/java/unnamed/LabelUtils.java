/*
 * Pulls a short label from text: extractLabel trims it and, when the earlier of two separator
 * characters sits at index 1 to 16, returns the trimmed text before it. firstNonBlankLabel applies
 * that rule line by line and returns the first non-blank result.
 */
package unnamed;

public abstract class LabelUtils {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static int minNonNegative(int a, int b) {
        if (a < 0) return b;
        if (b < 0) return a;
        return Math.min(a, b);
    }

    public static String extractLabel(String text) {
        if (isBlank(text)) return "";
        String s = text.trim();
        int colon1 = s.indexOf(65306);
        int colon2 = minNonNegative(colon1, s.indexOf(58));
        // A separator at index 0 or past 16 leaves the whole trimmed text.
        if (colon2 > 0 && colon2 <= 16) {
            return s.substring(0, colon2).trim();
        }
        return s;
    }

    public static String firstNonBlankLabel(String text) {
        if (isBlank(text)) return "";
        String[] lines = text.trim().split("[\\r\\n]+");
        for (String line : lines) {
            String label = extractLabel(line);
            if (!isBlank(label)) return label;
        }
        return "";
    }
}
