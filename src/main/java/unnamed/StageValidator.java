package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Checks that a win/lose streak count is possible at a stage: at most the rounds played so far. */
public final class StageValidator {
    public static final Pattern STAGE = Pattern.compile("(\\d+)-(\\d+)");

    private StageValidator() {
    }

    public static boolean isValidForStage(String stageText, int value) {
        if (value < 0) {
            return false;
        }
        Matcher m = stageText == null ? null : STAGE.matcher(stageText);
        if (m == null || !m.find()) {
            return value <= 40;
        }
        int chapter = Integer.parseInt(m.group(1));
        int round = Integer.parseInt(m.group(2));
        // Chapter 1 has 4 rounds, every later chapter 7.
        int roundsPlayed = chapter <= 1 ? round : 4 + (chapter - 2) * 7 + round;
        return value <= roundsPlayed;
    }
}
