package unnamed;

/** Text for a log line: trimmed, on one line, at most 600 characters. */
public final class LogTextSanitizer {
    public static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        String flattened = text.trim().replace('\r', ' ').replace('\n', ' ');
        return flattened.length() <= 600 ? flattened : flattened.substring(0, 600) + "...";
    }
}
