package unnamed;

import java.util.List;

/** Value formatting for the TFT game-context blocks; "-" stands for a value not known. */
public final class FormatUtils {
    private FormatUtils() {
    }

    public static String formatValue(Object value) {
        if (value == null) {
            return "-";
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? "-" : text;
    }

    public static String formatList(List<?> values) {
        if (values == null || values.isEmpty()) {
            return "-";
        }
        return ListJoiner.join("、", values);
    }

    public static String formatStage(String stage) {
        return formatValue(stage);
    }
}
