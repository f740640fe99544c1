/*
 * Builds end-of-match text from a GameStats and a ResultCode, in Chinese by default or in English
 * when the flag is set. buildFullSummary joins four parts in order: a headline, a loot summary, an
 * analysis and advice for the next match. Each part is picked by a fixed chain of checks on loot
 * value, gear value, red item count, kill count and remaining time, and the first check that
 * matches wins. Loot and gear values are clamped to zero or more before any comparison. The format
 * helpers shorten amounts into unit strings and show up to three red item names.
 */
package unnamed;

import java.util.List;
import java.util.Locale;

public abstract class MatchSummaries {
    public static String getLootSummary(GameStats stats, ResultCode result) {
        return buildLootSummary(stats, result, false);
    }

    /**
     * Reports what was banked or lost. Any failed outcome reports zero extracted and then lists
     * the lost loot and gear. A success reports the loot and, when gear value is positive, the
     * ratio of loot to gear: loot 1,500,000 with gear 500,000 gives "Loot value 1.5M, about 3.0
     * times gear value".
     */
    public static String buildLootSummary(GameStats stats, ResultCode result, boolean english) {
        if (english) {
            StringBuilder summary = new StringBuilder();
            // Negative profit is clamped to zero, so a losing run never prints a negative amount
            // and the ratio never goes below zero.
            int lootValue = Math.max(0, stats.getCurrentProfit());
            int equipmentValue = Math.max(0, stats.getEquipmentValue());
            // FAILURE, JAILBREAK_FAILURE and TIMEOUT take the failed branch, while SUCCESS and a
            // null result both take the success wording.
            boolean failed = isFailedExtraction(result);
            if (failed) {
                summary.append("Value extracted 0");
                if (lootValue > 0) {
                    summary.append(", lost backpack loot ").append(formatAmount(lootValue, true));
                }
                if (equipmentValue > 0) {
                    summary.append(", lost gear value ").append(formatAmount(equipmentValue, true));
                }
                // Reached only when both clamped values are zero, so the failed sentence never
                // stops after its bare opening.
                if (lootValue == 0 && equipmentValue == 0) {
                    summary.append(", no major value was detected");
                }
            } else {
                summary.append("Loot value ").append(formatAmount(lootValue, true));
                if (equipmentValue > 0) {
                    summary.append(", about ").append(formatRatio(lootValue, equipmentValue)).append(" times gear value");
                }
            }
            if (stats.getRedItemsCount() > 0) {
                summary.append(failed ? ", lost red items " : ", extracted red items ");
                // The English names drop any entry containing CJK characters; if none are left,
                // the count is still shown but with no name suffix.
                summary.append(stats.getRedItemsCount()).append(formatItemNames(stats.getDetectedRedItems(), true));
            }
            return summary.toString();
        }

        // The Chinese branch follows the same checks but uses formatLoot units and full-width
        // punctuation.
        StringBuilder summary = new StringBuilder();
        int lootValue = Math.max(0, stats.getCurrentProfit());
        int equipmentValue = Math.max(0, stats.getEquipmentValue());
        boolean failed = isFailedExtraction(result);
        if (failed) {
            summary.append("本局带出收益0");
            if (lootValue > 0) {
                summary.append("，丢失背包收益").append(formatLoot(lootValue));
            }
            if (equipmentValue > 0) {
                summary.append("，损失战备").append(formatLoot(equipmentValue));
            }
            if (lootValue == 0 && equipmentValue == 0) {
                summary.append("，没有检测到大额价值损失");
            }
        } else {
            summary.append("本局收益").append(formatLoot(lootValue));
            if (equipmentValue > 0) {
                summary.append("，收益约").append(formatRatio(lootValue, equipmentValue)).append("倍战备");
            }
        }
        if (stats.getRedItemsCount() > 0) {
            // The count is followed by a measure word and then by up to three item names.
            summary.append(failed ? "，丢失红物" : "，带出红物")
                    .append(stats.getRedItemsCount()).append("个")
                    .append(formatRedItems(stats.getDetectedRedItems()));
        }
        return summary.toString();
    }

    /**
     * A null result returns the generic end message before stats is read. In that case only, stats
     * may be null.
     */
    public static String buildOutcomeHeadline(GameStats stats, ResultCode result, boolean english) {
        if (result == null) {
            return buildEndMessage(null, english);
        }
        int lootValue = Math.max(0, stats.getCurrentProfit());
        int equipmentValue = Math.max(0, stats.getEquipmentValue());
        // A run counts as high value with a red item, large loot, or loot at least twice the gear value
        boolean highValue = stats.getRedItemsCount() > 0
                || lootValue >= 800000
                || (equipmentValue > 0 && lootValue >= equipmentValue * 2);

        if (english) {
            switch (result) {
                case SUCCESS:
                    if (highValue) {
                        return "Extraction successful, nice work keeping a valuable run under control";
                    }
                    // Three or more kills picks the combat wording only when the run was not
                    // already high value.
                    if (stats.getCurrentKillCount() >= 3) {
                        return "Extraction successful, nice work winning fights and still getting out";
                    }
                    return "Extraction successful, well played and safely banked";
                case FAILURE:
                    if (highValue) {
                        return "Extraction failed, which stings, but the early looting still created real value";
                    }
                    if (stats.getCurrentKillCount() >= 3) {
                        return "Extraction failed, but the fighting performance was still strong";
                    }
                    return "Extraction failed, tough result, but this is a fixable one";
                case JAILBREAK_FAILURE:
                    return "Jailbreak failed, tough result, but the next attempt can be cleaner";
                case TIMEOUT:
                    return "Operation timed out, frustrating, but the timing issue is clear and fixable";
                // Any ResultCode constant not listed above ends in IncompatibleClassChangeError
                // instead of a message.
                default:
                    throw new IncompatibleClassChangeError();
            }
        }

        switch (result) {
            case SUCCESS:
                if (highValue) {
                    return "撤离成功，打得漂亮，这局高价值收益也稳稳带出来了";
                }
                if (stats.getCurrentKillCount() >= 3) {
                    return "撤离成功，正面打赢还能顺利带出，很扎实";
                }
                return "撤离成功，稳稳带出，这局值得肯定";
            case FAILURE:
                if (highValue) {
                    return "撤离失败，确实可惜，不过前段搜刮已经打出了价值";
                }
                if (stats.getCurrentKillCount() >= 3) {
                    return "撤离失败，不过正面表现值得肯定";
                }
                return "撤离失败，先别急，这局的问题能复盘、也能修正";
            case JAILBREAK_FAILURE:
                return "越狱失败，先稳住，下一次把节奏处理得更干净";
            case TIMEOUT:
                return "行动超时，确实可惜，不过时间问题下一局就能修正";
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * A null stats yields only the end message. Otherwise a null result is replaced by the result
     * stored in stats, and the four parts are joined with a full stop after each. If the stored
     * result is also null, the headline falls back to the end message, while the loot summary uses
     * success wording.
     */
    public static String buildFullSummary(GameStats stats, ResultCode result, boolean english) {
        if (stats == null) {
            return buildEndMessage(result, english);
        }
        ResultCode safeResult = result != null ? result : stats.getMatchResult();
        if (english) {
            return buildOutcomeHeadline(stats, safeResult, true) + ". "
                    + buildLootSummary(stats, safeResult, true) + ". "
                    + buildAnalysis(stats, safeResult, true) + ". "
                    + buildNextMatchAdvice(stats, safeResult, true) + ".";
        }

        StringBuilder summary = new StringBuilder();
        summary.append(buildOutcomeHeadline(stats, safeResult, false)).append("。");
        // The get* wrappers pass english=false, matching the Chinese headline above.
        summary.append(getLootSummary(stats, safeResult)).append("。");
        summary.append(getAnalysis(stats, safeResult)).append("。");
        summary.append(getNextMatchAdvice(stats, safeResult)).append("。");
        return summary.toString();
    }

    public static String getAnalysis(GameStats stats, ResultCode result) {
        return buildAnalysis(stats, result, false);
    }

    /**
     * A result counts as success only when it equals SUCCESS, so null is analysed like a failure.
     * For a non-success, timing is checked first: TIMEOUT, or 120 seconds or fewer left, selects
     * the timing message even when red items were carried. A FAILURE with 90 seconds left and two
     * red items therefore gets the late-extraction line.
     */
    public static String buildAnalysis(GameStats stats, ResultCode result, boolean english) {
        int lootValue = Math.max(0, stats.getCurrentProfit());
        int equipmentValue = Math.max(0, stats.getEquipmentValue());
        int remainingSeconds = stats.getRemainingSeconds();
        boolean successLike = result == ResultCode.SUCCESS;
        if (english) {
            if (successLike) {
                // On success the order is: red items first, then loot at least twice positive
                // gear, then the 800,000 loot threshold. With zero gear the ratio test is skipped.
                if (stats.getRedItemsCount() > 0) {
                    return "The key point was protecting the red item after finding it";
                }
                if (equipmentValue > 0 && lootValue >= equipmentValue * 2) {
                    return "Your loot value clearly beat the gear cost, and the extraction timing was good";
                }
                if (lootValue >= 800000) {
                    return "Overall loot value was solid, and cashing out was the right call";
                }
                return "The main win was getting out alive and keeping the run positive";
            }
            if (result == ResultCode.TIMEOUT || remainingSeconds <= 120) {
                return "The run came down to a late extraction start, so this is a timing issue you can correct";
            }
            if (stats.getRedItemsCount() > 0 || lootValue >= 800000) {
                return "Getting that much value into the backpack was a real positive; the missed step was reducing extraction risk sooner";
            }
            if (stats.getCurrentKillCount() >= 3) {
                return "The fighting was a real positive; the missed step was resetting to extraction after the engagements";
            }
            // The low-loot message needs 100,000 or less, and applies only after the red item,
            // high-loot and kill checks have all failed.
            if (lootValue <= 100000) {
                return "This run never found enough value, but a route adjustment can fix that";
            }
            return "The run was mainly decided by the mid-to-late route and extraction window, not one bad move";
        }
        if (successLike) {
            if (stats.getRedItemsCount() > 0) {
                return "这把关键点是红物到手后能收住，决策挺稳";
            }
            if (equipmentValue > 0 && lootValue >= equipmentValue * 2) {
                return "收益已经明显跑赢战备，撤离时机不错";
            }
            if (lootValue >= 800000) {
                return "整体收益不错，属于见好就收的一局";
            }
            return "这把核心是成功带出，收益不一定爆炸，但节奏是正的";
        }
        if (result == ResultCode.TIMEOUT || remainingSeconds <= 120) {
            return "这局主要卡在撤离启动偏晚，属于下一把就能修正的时间管理问题";
        }
        if (stats.getRedItemsCount() > 0 || lootValue >= 800000) {
            return "能把背包价值打上来说明前段做得不错，可惜没有及时降低撤离风险";
        }
        if (stats.getCurrentKillCount() >= 3) {
            return "正面表现值得肯定，主要是交战后没及时切回撤离节奏";
        }
        if (lootValue <= 100000) {
            return "这局主要是路线没把收益拉起来，调整搜刮优先级就有机会改善";
        }
        return "这局主要卡在中后段路线和撤离窗口，不用因为一次结果否定整局操作";
    }

    public static String getNextMatchAdvice(GameStats stats, ResultCode result) {
        return buildNextMatchAdvice(stats, result, false);
    }

    /**
     * Remaining time is not consulted here, so only a TIMEOUT result selects the timing advice. A
     * run that merely ended with little time left falls through to the later checks.
     */
    public static String buildNextMatchAdvice(GameStats stats, ResultCode result, boolean english) {
        int lootValue = Math.max(0, stats.getCurrentProfit());
        int equipmentValue = Math.max(0, stats.getEquipmentValue());
        boolean successLike = result == ResultCode.SUCCESS;
        if (english) {
            if (successLike) {
                // A successful run is split only by whether loot is below 100,000.
                if (lootValue < 100000) {
                    return "Next match, raise the loot target enough to cover gear cost first";
                }
                return "Next match, keep this rhythm and start rotating once loot reaches about twice gear value";
            }
            if (result == ResultCode.TIMEOUT) {
                return "Next match, start rotating at five minutes and aim to be near extraction by two minutes";
            }
            // Here high value means red items or loot at least twice positive gear. The 800,000
            // threshold used by the headline and the analysis is not applied.
            if (stats.getRedItemsCount() > 0 || (equipmentValue > 0 && lootValue >= equipmentValue * 2)) {
                return "Next match, protect the bag first after a red item or high-value loot";
            }
            if (stats.getCurrentKillCount() >= 3) {
                return "Next match, after repeated fights, heal, reposition, then decide whether to loot or extract";
            }
            return "Next match, set a loot target first and extract once it is reached";
        }
        if (successLike) {
            if (lootValue < 100000) {
                return "下局可以稍微提高搜刮目标，至少先把战备成本打回来";
            }
            return "下局继续按这个节奏，收益达到战备两倍后就开始往撤离路线收";
        }
        if (result == ResultCode.TIMEOUT) {
            return "下局五分钟开始收路线，两分钟时尽量已经贴近撤离点";
        }
        if (stats.getRedItemsCount() > 0 || (equipmentValue > 0 && lootValue >= equipmentValue * 2)) {
            return "下局拿到红物或高收益后优先保包，及时转撤离";
        }
        if (stats.getCurrentKillCount() >= 3) {
            return "下局连续交战后先补状态、换位置，再判断搜还是撤";
        }
        return "下局先定目标收益，达到目标就撤";
    }

    /**
     * Tests each UTF-16 unit against 0x3400 to 0x9FFF, which spans CJK Unified Ideographs and
     * Extension A, and against 0xF900 to 0xFAFF, the compatibility ideographs. Kana, Hangul and
     * surrogate units fall outside both ranges, so they never match. Null or empty input returns
     * false.
     */
    public static boolean containsCjk(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if ((ch >= 0x3400 && ch <= 0x9FFF) || (ch >= 0xF900 && ch <= 0xFAFF)) {
                return true;
            }
        }
        return false;
    }

    public static String formatLoot(int value) {
        return formatAmount(value, false);
    }

    /**
     * Zero or negative input prints "0". English uses one decimal with B, M or K at powers of a
     * thousand, while Chinese uses two decimals with 万 (10,000) and 亿 (100,000,000). Locale.US
     * keeps the decimal mark a dot. For example, 1,234,567 gives "1.2M" in English and "123.46万"
     * in Chinese, and 999 stays "999".
     */
    public static String formatAmount(int value, boolean english) {
        if (value <= 0) {
            return "0";
        }
        if (english) {
            if (value >= 1000000000) {
                return String.format(Locale.US, "%.1fB", value / 1000000000.0);
            }
            if (value >= 1000000) {
                return String.format(Locale.US, "%.1fM", value / 1000000.0);
            }
            if (value >= 1000) {
                return String.format(Locale.US, "%.1fK", value / 1000.0);
            }
            return String.valueOf(value);
        }
        if (value >= 100000000) {
            return String.format(Locale.US, "%.2f亿", value / 100000000.0);
        }
        if (value >= 10000) {
            return String.format(Locale.US, "%.2f万", value / 10000.0);
        }
        return String.valueOf(value);
    }

    /**
     * A non-positive denominator returns "0" rather than dividing. Otherwise the result has one
     * decimal, so 250,000 over 100,000 gives "2.5".
     */
    public static String formatRatio(int numerator, int denominator) {
        if (denominator <= 0) {
            return "0";
        }
        return String.format(Locale.US, "%.1f", numerator / (double) denominator);
    }

    public static String formatRedItems(List<String> items) {
        return formatItemNames(items, false);
    }

    /**
     * Skips blank names, and in English also names containing CJK characters, then stops once
     * three names are kept. A separator goes before every kept name after the first. When nothing
     * is kept the result is empty, so the leading colon never appears alone. For example, ["",
     * "A", "B", "C", "D"] gives ": A, B, C".
     */
    public static String formatItemNames(List<String> items, boolean english) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder(english ? ": " : "：");
        int added = 0;
        for (String item : items) {
            if (isBlank(item)) {
                continue;
            }
            if (english && containsCjk(item)) {
                continue;
            }
            if (added >= 3) {
                break;
            }
            if (added > 0) {
                result.append(english ? ", " : "、");
            }
            result.append(item);
            added++;
        }
        return added == 0 ? "" : result.toString();
    }

    public static boolean isFailedExtraction(ResultCode result) {
        return result == ResultCode.FAILURE || result == ResultCode.JAILBREAK_FAILURE || result == ResultCode.TIMEOUT;
    }

    /**
     * A name is blank when it is null or trim() leaves nothing, so strings of spaces, tabs or
     * other control characters count as blank.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * A short, stats-free message used when stats or the result is missing. A null result gives
     * the neutral "match ended" line, and any unlisted constant throws
     * IncompatibleClassChangeError.
     */
    public static String buildEndMessage(ResultCode result, boolean english) {
        if (english) {
            if (result == null) {
                return "Match ended. Starting the review";
            }
            switch (result) {
                case SUCCESS:
                    return "Extraction successful, well played";
                case FAILURE:
                    return "Extraction failed, take a breath and reset";
                case JAILBREAK_FAILURE:
                    return "Jailbreak failed, reset and take the next attempt cleanly";
                case TIMEOUT:
                    return "Operation timed out, adjust the timing and go again";
                default:
                    throw new IncompatibleClassChangeError();
            }
        }
        if (result == null) {
            return "本局结束，开始复盘";
        }
        switch (result) {
            case SUCCESS:
                return "撤离成功，打得漂亮";
            case FAILURE:
                return "撤离失败，先缓一下，调整好再来";
            case JAILBREAK_FAILURE:
                return "越狱失败，先稳住，下一次把节奏处理好";
            case TIMEOUT:
                return "行动超时，调整撤离时间，下一局再来";
            default:
                throw new IncompatibleClassChangeError();
        }
    }
}
