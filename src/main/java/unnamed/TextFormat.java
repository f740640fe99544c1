/*
 * Formats values for the memory prompt, trimming text and turning absent or blank values into a
 * dash.
 */
package unnamed;

import java.util.List;

/** Values as the memory prompt prints them: "-" for a missing value or an empty list. */
public final class TextFormat {
    public static String safeText(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * A value that is only whitespace also prints as "-".
     */
    public static String valueOrDash(Object value) {
        String text = value == null ? "" : String.valueOf(value).trim();
        return text.isEmpty() ? "-" : text;
    }

    /**
     * Skips null and blank items and joins the rest with 、. For example, [" a", null, 3] gives
     * "a、3", while a null list or an all-blank list gives "-".
     */
    public static String joinOrDash(List values) {
        StringBuilder builder = new StringBuilder();
        if (values != null) {
            for (Object value : values) {
                String text = value == null ? "" : String.valueOf(value).trim();
                if (!text.isEmpty()) {
                    builder.append(builder.length() == 0 ? "" : "、").append(text);
                }
            }
        }
        return builder.length() == 0 ? "-" : builder.toString();
    }
}
