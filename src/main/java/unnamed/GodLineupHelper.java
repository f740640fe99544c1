/*
 * Turns a lineup's god choices into display entries by resolving each chosen god and wish against
 * a GodResponse catalog. buildSelections walks the lineup's god list and calls findGod and
 * findWish to look up each god and its wishes for the chosen stage. It wraps each hit in immutable
 * WishEntry and GodSelectionEntry values. splitWishTags, wishTagLabel and stageLabel produce the
 * labels, which depend on the language flag. Anything that cannot be resolved is dropped rather
 * than reported.
 */
package unnamed;

import com.cyrato.gameskill.data.model.vo.GodResponse;
import com.cyrato.gameskill.data.model.vo.LineupDetail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class GodLineupHelper {

    /**
     * Immutable view of one resolved wish; tags is copied, so later changes to the caller's list
     * do not show here.
     */
    public static final class WishEntry {
        public final String name;
        public final String description;
        public final String icon;
        public final List tags;

        public WishEntry(String name, String description, String icon, List tags) {
            this.name = name;
            this.description = description;
            this.icon = icon;
            this.tags = Collections.unmodifiableList(new ArrayList(tags));
        }
    }

    public static final class GodSelectionEntry {
        public final int stageNum;
        public final String stageName;
        public final String godName;
        public final String texture;
        public final List wishes;

        public GodSelectionEntry(int stageNum, String stageName, String godName, String texture, List wishes) {
            this.stageNum = stageNum;
            this.stageName = stageName;
            this.godName = godName;
            this.texture = texture;
            this.wishes = Collections.unmodifiableList(new ArrayList(wishes));
        }
    }

    /**
     * Returns an empty immutable list when either input or its list is missing or empty; otherwise
     * returns a mutable list of GodSelectionEntry in lineup order.
     */
    public static List buildSelections(LineupDetail detail, GodResponse response, boolean isEnglish) {
        if (detail == null || detail.getGod_list() == null || detail.getGod_list().isEmpty() ||
                response == null || response.getGods() == null || response.getGods().isEmpty()) {
            return Collections.emptyList();
        }

        List selections = new ArrayList();
        for (LineupDetail.GodSelection selection : detail.getGod_list()) {
            if (selection == null || selection.getWishes() == null || selection.getWishes().isEmpty()) {
                continue;
            }
            // A selection whose god id is not in the catalog is skipped; with duplicate ids, the
            // first god in the catalog wins.
            GodResponse.GodBean god = findGod(response, selection.getGod_id());
            if (god == null) {
                continue;
            }
            List wishes = new ArrayList();
            for (Long wishIdObject : selection.getWishes()) {
                // A null wish id is looked up as id 0.
                long wishId = wishIdObject == null ? 0L : wishIdObject.longValue();
                GodResponse.WishBean wish = findWish(god, selection.getStage_num(), wishId);
                // Wish ids that do not resolve are dropped, so an entry may hold fewer wishes than
                // the selection listed, and a selection with none left yields no entry.
                if (wish != null) {
                    wishes.add(new WishEntry(
                            wish.getName(),
                            wish.getDesc(),
                            wish.getIcon(),
                            splitWishTags(wish.getType(), isEnglish)
                    ));
                }
            }
            if (!wishes.isEmpty()) {
                selections.add(new GodSelectionEntry(
                        selection.getStage_num(),
                        stageLabel(selection.getStage_num(), isEnglish),
                        god.getGodName(),
                        god.getTex(),
                        wishes
                ));
            }
        }
        return selections;
    }

    public static String getRewardInfo(LineupDetail detail) {
        if (detail == null ||
                detail.getGodreward_info() == null) {
            return null;
        }
        // Trimming means that surrounding spaces are removed and blank text gives null, just as
        // missing text does.
        String rewardInfo = detail.getGodreward_info().trim();
        return rewardInfo.isEmpty() ? null : rewardInfo;
    }

    /**
     * Linear scan that needs response.getGods() to be non-null, which buildSelections checks
     * before calling.
     */
    public static GodResponse.GodBean findGod(GodResponse response, int godId) {
        for (GodResponse.GodBean god : response.getGods()) {
            if (god != null && god.getGodId() == godId) {
                return god;
            }
        }
        return null;
    }

    /**
     * Searches only stages whose number equals stageNum and skips null stages and wish lists; the
     * first wish with a matching id wins.
     */
    public static GodResponse.WishBean findWish(GodResponse.GodBean god, int stageNum, long wishId) {
        if (god.getStages() == null) {
            return null;
        }
        for (GodResponse.GodStage stage : god.getStages()) {
            if (stage == null || stage.getNum() != stageNum || stage.getWishes() == null) {
                continue;
            }
            for (GodResponse.WishBean wish : stage.getWishes()) {
                if (wish != null && wish.getId() == wishId) {
                    return wish;
                }
            }
        }
        return null;
    }

    /**
     * Splits on the pipe and keeps each known label once, in first-seen order: in English, 1|4|1|9
     * gives Economy then Combat, because the repeat is dropped and the unknown 9 maps to null. The
     * result is never null.
     */
    public static List splitWishTags(String typeText, boolean isEnglish) {
        if (typeText == null || typeText.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List tags = new ArrayList();
        for (String token : typeText.split("\\|")) {
            String tag = wishTagLabel(token == null ? "" : token.trim(), isEnglish);
            if (tag != null && !tags.contains(tag)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    /**
     * Codes 1 to 4 map to a label in the chosen language; any other token, including an empty one,
     * gives null, so callers skip it.
     */
    public static String wishTagLabel(String tag, boolean isEnglish) {
        switch (tag) {
            case "1":
                return isEnglish ? "Economy" : "";
            case "2":
                return isEnglish ? "Utility" : "";
            case "3":
                return isEnglish ? "Item" : "";
            case "4":
                return isEnglish ? "Combat" : "";
            default:
                return null;
        }
    }

    /**
     * In English the number is shown as plain text, so 3 gives 3; otherwise stages 2 to 5 have
     * fixed labels and other numbers fall back to their text.
     */
    public static String stageLabel(int stageNum, boolean isEnglish) {
        if (isEnglish) {
            return stageNum + "";
        }
        switch (stageNum) {
            case 2:
                return "";
            case 3:
                return "";
            case 4:
                return "";
            case 5:
                return "";
            default:
                return stageNum + "";
        }
    }
}
