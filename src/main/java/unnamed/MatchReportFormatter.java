/*
 * Turns end-of-match statistics into a prompt for a short spoken summary, in Chinese or English:
 * an instruction block followed by one "label: value" line per known fact. buildReport drives
 * everything. It clamps negative money values to zero and decides from the result code whether the
 * run failed. It then calls helpers that format durations, item lists, outcome labels and a
 * rule-based review focus. appendField drops blank values, so facts that are missing or filtered
 * out vanish from the prompt instead of appearing empty.
 */
package unnamed;

import java.util.List;
import java.util.Locale;

public abstract class MatchReportFormatter {
    /**
     * Null or whitespace-only values add nothing, not even the label; other values are appended as
     * given, without trimming.
     */
    public static void appendField(StringBuilder sb, String label, String value) {
        if (isBlank(value)) {
            return;
        }
        sb.append(label);
        sb.append(": ");
        sb.append(value);
        sb.append('\n');
    }

    public static void appendSystemPrompt(StringBuilder sb, boolean english) {
        // Both instruction blocks end with a newline so the first fact starts on its own line. The
        // English block returns early, so only one language is ever written.
        if (english) {
            sb.append("You are the post-match voice analyst for Delta Force. ");
            sb.append("Use only the facts below. Do not invent numbers, items, locations, or match result. ");
            sb.append("Write 2 to 4 short spoken sentences in English. ");
            sb.append("Open with the result and emotional support: congratulate a success and praise one fact-based strength; ");
            sb.append("for a failure or timeout, acknowledge the disappointment calmly and recognize a fact-based positive when available. ");
            sb.append("Keep losses brief and factual. Do not blame, mock, lecture, exaggerate praise, or use empty motivational slogans. ");
            sb.append("Then mention the main reason and exactly one actionable next-match suggestion. ");
            sb.append("No Markdown, no title, no list.\n");
            return;
        }
        sb.append("你是《三角洲行动》的局末语音复盘助手。");
        sb.append("只根据下面事实生成播报，不能编造数值、物品、地点或比赛结果。");
        sb.append("输出2到4句简短中文口语，适合TTS直接播报。");
        sb.append("第一句先说结果并提供情绪反馈：成功时祝贺并根据事实表扬一个具体亮点；失败或超时时先平静地表示理解和安慰，有事实依据时肯定一个亮点。");
        sb.append("损失只需客观简短，不责怪、不嘲讽、不说教，不夸张吹捧，也不说空泛鸡汤。");
        sb.append("随后说明主要原因，并只给一条可以直接执行的下局建议。");
        sb.append("不要Markdown、标题、序号、列表。\n");
    }

    public static String buildReport(GameStats gameStats, ResultCode resultCode, boolean english) {
        if (gameStats == null) {
            return "";
        }
        // A null code falls back to the code stored in the stats. If that is null too, the label
        // becomes the generic match-ended text and the run does not count as failed.
        if (resultCode == null) {
            resultCode = gameStats.getMatchResult();
        }
        // Negative amounts are clamped, e.g. a profit of -50000 is reported as 0 and cannot make
        // the ratio negative.
        int profit = Math.max(0, gameStats.getCurrentProfit());
        int gearValue = Math.max(0, gameStats.getEquipmentValue());
        // FAILURE, JAILBREAK_FAILURE and TIMEOUT count as failed. On failure the extracted value
        // is forced to "0" while the backpack value still shows what was carried, and gear and
        // backpack values are repeated as losses.
        boolean failed = isFailedOutcome(resultCode);
        StringBuilder sb = new StringBuilder();
        appendSystemPrompt(sb, english);
        // Read only by the English branch; it stays "0" unless the run did not fail.
        String extractedValue = "0";
        // With english false the Chinese report is built. Names and places here are only trimmed, while
        // the English branch also drops CJK text and "unknown".
        if (!english) {
            appendField(sb, "比赛结果", getOutcomeLabel(resultCode));
            appendField(sb, "本局带出收益", failed ? "0" : MatchSummaries.formatLoot(profit));
            appendField(sb, "背包收益", MatchSummaries.formatLoot(profit));
            appendField(sb, "战备价值", MatchSummaries.formatLoot(gearValue));
            if (failed) {
                appendField(sb, "损失战备", MatchSummaries.formatLoot(gearValue));
                appendField(sb, "丢失背包收益", MatchSummaries.formatLoot(profit));
            } else if (gearValue > 0) {
                // Written only when gear value is positive, which avoids dividing by zero. Profit
                // 250000 over gear 100000 prints 2.5 plus the suffix; Locale.US keeps '.' as the
                // decimal mark.
                appendField(sb, "收益战备比", String.format(Locale.US, "%.1f倍", Double.valueOf((double) profit / gearValue)));
            }
            appendField(sb, "红物数量", String.valueOf(Math.max(0, gameStats.getRedItemsCount())));
            appendField(sb, "红物名称", joinItemNames(gameStats.getDetectedRedItems()));
            appendField(sb, "地图", trimOrEmpty(gameStats.getCurrentMap()));
            appendField(sb, "出生点", trimOrEmpty(gameStats.getBirthLocation()));
            appendField(sb, "当前位置", trimOrEmpty(gameStats.getCurrentLocation()));
            appendField(sb, "剩余时间", formatDuration(gameStats.getRemainingSeconds()));
            // Elapsed seconds are capped at Integer.MAX_VALUE before the int cast, and
            // formatDurationText returns "" for exactly that value. An oversized time therefore
            // drops the field instead of wrapping to a negative number.
            appendField(sb, "行动时长", formatDuration((int) Math.min(2147483647L, gameStats.getMatchElapsedSeconds())));
            appendField(sb, "复盘重点", getReviewFocus(gameStats, resultCode));
            // trim removes the newline left after the last field.
            return sb.toString().trim();
        }
        appendField(sb, "Match result", getOutcomeLabelIn(resultCode, true));
        if (!failed) {
            extractedValue = MatchSummaries.formatAmount(profit, true);
        }
        appendField(sb, "Extracted value", extractedValue);
        appendField(sb, "Backpack loot value", MatchSummaries.formatAmount(profit, true));
        appendField(sb, "Gear value", MatchSummaries.formatAmount(gearValue, true));
        if (failed) {
            appendField(sb, "Lost gear value", MatchSummaries.formatAmount(gearValue, true));
            appendField(sb, "Lost backpack loot value", MatchSummaries.formatAmount(profit, true));
        } else if (gearValue > 0) {
            appendField(sb, "Loot to gear ratio", String.format(Locale.US, "%.1f times", Double.valueOf((double) profit / gearValue)));
        }
        appendField(sb, "Red item count", String.valueOf(Math.max(0, gameStats.getRedItemsCount())));
        appendField(sb, "Red item names", joinItemNamesFiltered(gameStats.getDetectedRedItems(), true));
        // cleanValue also empties "unknown" in any letter case and any text holding CJK, so the
        // English prompt carries no untranslated names.
        appendField(sb, "Map", cleanValue(gameStats.getCurrentMap()));
        appendField(sb, "Spawn", cleanValue(gameStats.getBirthLocation()));
        appendField(sb, "Current location", cleanValue(gameStats.getCurrentLocation()));
        appendField(sb, "Remaining time", formatDurationText(gameStats.getRemainingSeconds(), true));
        appendField(sb, "Elapsed time", formatDurationText((int) Math.min(2147483647L, gameStats.getMatchElapsedSeconds()), true));
        appendField(sb, "Review focus", getReviewFocusIn(gameStats, resultCode, true));
        return sb.toString().trim();
    }

    /**
     * Tests each UTF-16 char against the ranges U+3400 to U+9FFF and U+F900 to U+FAFF, written
     * here in decimal; null or empty text never matches.
     */
    public static boolean containsCjk(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch >= 13312 && ch <= 40959) || (ch >= 63744 && ch <= 64255)) {
                return true;
            }
        }
        return false;
    }

    public static String formatDuration(int seconds) {
        return formatDurationText(seconds, false);
    }

    /**
     * Negative input and Integer.MAX_VALUE give "", which appendField then skips. In English, 0
     * gives "0 seconds", 60 gives "1 minute" and 125 gives "2 minutes 5 seconds". The Chinese form
     * uses the same minute and second split without plurals.
     */
    public static String formatDurationText(int totalSeconds, boolean english) {
        if (totalSeconds == Integer.MAX_VALUE || totalSeconds < 0) {
            return "";
        }
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        if (!english) {
            if (minutes <= 0) {
                return seconds + "秒";
            }
            if (seconds == 0) {
                return minutes + "分钟";
            }
            return minutes + "分" + seconds + "秒";
        }
        if (minutes <= 0) {
            return seconds + (seconds == 1 ? " second" : " seconds");
        }
        if (seconds == 0) {
            return minutes + (minutes == 1 ? " minute" : " minutes");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(minutes);
        sb.append(minutes == 1 ? " minute " : " minutes ");
        sb.append(seconds);
        sb.append(seconds == 1 ? " second" : " seconds");
        return sb.toString();
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * A null code is not a failure.
     */
    public static boolean isFailedOutcome(ResultCode resultCode) {
        return resultCode == ResultCode.FAILURE || resultCode == ResultCode.JAILBREAK_FAILURE || resultCode == ResultCode.TIMEOUT;
    }

    public static String joinItemNames(List<String> names) {
        return joinItemNamesFiltered(names, false);
    }

    /**
     * Joins at most three non-blank, trimmed names. With english set, names containing CJK are skipped
     * and don't count toward the three. A null or empty list gives "".
     */
    public static String joinItemNamesFiltered(List<String> names, boolean english) {
        if (names == null || names.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String name : names) {
            if (!isBlank(name) && (!english || !containsCjk(name))) {
                // The limit is checked only when a fourth qualifying name turns up, so skipped
                // entries never count: [" ", "A", "B", "C", "D"] gives "A, B, C" in English.
                if (count >= 3) {
                    break;
                }
                if (count > 0) {
                    // Chinese output separates names with the ideographic enumeration comma,
                    // English with a comma and a space.
                    sb.append(english ? ", " : "、");
                }
                sb.append(name.trim());
                count++;
            }
        }
        return sb.toString();
    }

    public static String getOutcomeLabel(ResultCode resultCode) {
        return getOutcomeLabelIn(resultCode, false);
    }

    public static String getOutcomeLabelIn(ResultCode resultCode, boolean english) {
        if (english) {
            if (resultCode == null) {
                return "Match ended";
            }
            // The switch expression has no default, so Java requires these four cases to cover
            // every ResultCode constant; the same holds for the Chinese switch.
            return switch (resultCode) {
                case SUCCESS -> "Extraction successful";
                case FAILURE -> "Extraction failed";
                case JAILBREAK_FAILURE -> "Jailbreak failed";
                case TIMEOUT -> "Operation timed out";
            };
        }
        if (resultCode == null) {
            return "本局结束";
        }
        return switch (resultCode) {
            case SUCCESS -> "撤离成功";
            case FAILURE -> "撤离失败";
            case JAILBREAK_FAILURE -> "越狱失败";
            case TIMEOUT -> "行动超时";
        };
    }

    public static String getReviewFocus(GameStats gameStats, ResultCode resultCode) {
        return getReviewFocusIn(gameStats, resultCode, false);
    }

    /**
     * Rules are tried in order and the first match wins. On success: any red item, then no gear
     * value or profit under twice the gear value, else the strong-return message. Profit 250000
     * with gear 100000 is not under 200000, so it gets the last message. Any other code, null
     * included, checks in turn: timeout or at most 120 seconds left, red items or profit of at
     * least 800000, three or more kills, and finally the general route message.
     */
    public static String getReviewFocusIn(GameStats gameStats, ResultCode resultCode, boolean english) {
        if (gameStats == null) {
            return "";
        }
        int profit = Math.max(0, gameStats.getCurrentProfit());
        int gearValue = Math.max(0, gameStats.getEquipmentValue());
        // Integer.MAX_VALUE, which formatDurationText prints as empty, never passes the 120-second
        // test, while any negative value does.
        int remainingSeconds = gameStats.getRemainingSeconds();
        if (!english) {
            if (resultCode == ResultCode.SUCCESS) {
                if (gameStats.getRedItemsCount() > 0) {
                    return "红物到手后成功保包";
                }
                if (gearValue <= 0 || profit < gearValue * 2) {
                    return "成功带出，节奏是正的";
                }
                return "收益明显跑赢战备，撤离时机不错";
            }
            if (resultCode == ResultCode.TIMEOUT || remainingSeconds <= 120) {
                return "结果主要受撤离启动偏晚影响，时间管理可以在下局修正";
            }
            if (gameStats.getRedItemsCount() > 0 || profit >= 800000) {
                return "前段搜刮打出了价值，但没有及时降低撤离风险";
            }
            if (gameStats.getCurrentKillCount() >= 3) {
                return "正面表现值得肯定，但交战后没有及时切回撤离节奏";
            }
            return "结果主要受中后段路线和撤离窗口影响，不必否定整局操作";
        }
        if (resultCode == ResultCode.SUCCESS) {
            if (gameStats.getRedItemsCount() > 0) {
                return "Protected the red item after finding it";
            }
            if (gearValue <= 0 || profit < gearValue * 2) {
                return "Extracted successfully and kept the run positive";
            }
            return "Loot value beat gear cost and extraction timing was good";
        }
        if (resultCode == ResultCode.TIMEOUT || remainingSeconds <= 120) {
            return "The result mainly came from starting extraction too late; this timing issue is fixable";
        }
        if (gameStats.getRedItemsCount() > 0 || profit >= 800000) {
            return "Early looting created real value, but extraction risk was not lowered in time";
        }
        if (gameStats.getCurrentKillCount() >= 3) {
            return "Fighting performance was strong, but the pace did not switch back to extraction";
        }
        return "The result mainly came from the mid-to-late route and extraction window, not one bad move";
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns "" for null, blank, "unknown" in any letter case, or text holding CJK; other text
     * comes back trimmed.
     */
    public static String cleanValue(String value) {
        String trimmed = trimOrEmpty(value);
        return (trimmed.isEmpty() || "unknown".equalsIgnoreCase(trimmed) || containsCjk(trimmed)) ? "" : trimmed;
    }
}
