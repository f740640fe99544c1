/*
 * Turns a GameStats snapshot into an evacuation level with a score, a summary line and reason
 * tags, then maps the level to spoken advice. build clamps counts and values at zero and derives
 * the profit-to-gear ratio. It tests the urgent tier before the moderate one, so the first tier
 * that matches wins.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Judges from a GameStats snapshot whether to keep looting or extract, and words the advice.
 * The thresholds follow RouteRecommendationEngine.chooseStrategy: remaining time, red items,
 * current profit and the profit-to-gear ratio.
 */
public final class ActivityFormatter {

    private ActivityFormatter() {
    }

    public static ActivitySnapshot build(GameStats stats) {
        List<String> reasons = new ArrayList<>();
        if (stats == null || !stats.isInMatch()) {
            // Outside a match the result is KEEP_LOOTING with score 0, an empty label and summary,
            // and an empty reasons list; the snapshot itself is never null.
            return new ActivitySnapshot(ActivitySnapshot.EvacuationLevel.KEEP_LOOTING, 0, "", "", reasons);
        }
        int remainingSeconds = stats.getRemainingSeconds();
        int redItems = Math.max(0, stats.getRedItemsCount());
        int profit = Math.max(0, stats.getCurrentProfit());
        int equipmentValue = Math.max(0, stats.getEquipmentValue());
        // Zero gear gives roi 0.0 instead of dividing by zero, which keeps every roi test below
        // false.
        double roi = equipmentValue > 0 ? (double) profit / equipmentValue : 0.0D;

        if (remainingSeconds <= 360) {
            reasons.add("remaining=" + remainingSeconds + "s");
        }
        if (redItems > 0) {
            reasons.add("redItems=" + redItems);
        }
        // Reasons use the same thresholds but do not decide the level. With 600s left, no red
        // items, profit 800000 and gear 0, the list is [profit=800000] yet the level stays
        // KEEP_LOOTING.
        if (equipmentValue > 0 && roi >= 2.0D) {
            reasons.add(String.format(Locale.US, "roi=%.1f", roi));
        } else if (profit >= 800_000) {
            reasons.add("profit=" + profit);
        }

        ActivitySnapshot.EvacuationLevel level;
        int score;
        // Example: 300s left, no red items, profit 900000 and gear 300000 give roi 3.0. The
        // reasons are [remaining=300s, roi=3.0], and the 360s-plus-roi test yields EXTRACT_NOW
        // with score 95. remainingSeconds is not clamped, so a negative value also lands here.
        if (remainingSeconds <= 150
                || (redItems > 0 && remainingSeconds <= 360)
                || (equipmentValue > 0 && roi >= 2.5D && remainingSeconds <= 360)) {
            level = ActivitySnapshot.EvacuationLevel.EXTRACT_NOW;
            score = 95;
        } else if (remainingSeconds <= 360 || redItems > 0 || profit >= 1_200_000
                || (equipmentValue > 0 && roi >= 2.0D)) {
            level = ActivitySnapshot.EvacuationLevel.MOVE_TO_EXTRACT;
            score = 75;
        } else {
            level = ActivitySnapshot.EvacuationLevel.KEEP_LOOTING;
            score = 30;
        }
        return new ActivitySnapshot(level, score, level.name(), summaryOf(level, stats), reasons);
    }

    public static String summaryOf(ActivitySnapshot.EvacuationLevel level, GameStats stats) {
        // Unlike build, this reads the raw getters, so values that build clamped appear here
        // unchanged. stats is dereferenced, so it must be non-null.
        String profit = stats.getCurrentProfitDisplay().isEmpty() ? String.valueOf(stats.getCurrentProfit())
                : stats.getCurrentProfitDisplay();
        return "remaining=" + stats.getRemainingSeconds() + "s, profit=" + profit + ", gear=" + stats.getEquipmentValue()
                + ", redItems=" + stats.getRedItemsCount() + ", level=" + level.name();
    }

    /** The spoken advice for the snapshot in the UI language. */
    public static String format(ActivitySnapshot snapshot, boolean english) {
        ActivitySnapshot.EvacuationLevel level = snapshot == null ? null : snapshot.getEvacuationLevel();
        if (level == null) {
            return english ? "I do not have enough match data to judge extraction yet." : "还没有足够的对局数据判断撤不撤。";
        }
        switch (level) {
            case EXTRACT_NOW:
                return english ? "Extract now. Your haul is worth keeping and time is short."
                        : "别贪了，现在就撤，这一局的收益值得带出去。";
            case MOVE_TO_EXTRACT:
                return english ? "Start moving toward an extraction point and loot only on the way."
                        : "可以往撤离点收了，路上顺手搜就行。";
            default:
                return english ? "You still have time and room. Keep looting, but watch the clock."
                        : "时间和收益都还早，可以继续搜，注意看时间。";
        }
    }
}
