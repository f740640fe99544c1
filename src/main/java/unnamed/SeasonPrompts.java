/*
 * Builds the season-facts text placed into an assistant prompt, chosen by a BuildInfo's mode. A
 * null BuildInfo falls back to ModelPathResolver.defaultBuild(). writeTasks picks the English
 * texts; otherwise the localized text or the empty prompt is used. For general modes, the text
 * embeds the mode upper-cased, and the localized form also adds seasonName.
 */
package unnamed;

import java.util.Locale;

public abstract class SeasonPrompts {
    public static String currentSeasonPrompt() {
        // Uses the current build and the writeTasks=false branch.
        return seasonPrompt(AppConfig.currentBuildInfo());
    }

    public static String seasonPromptFor(boolean writeTasks) {
        return buildSeasonPrompt(AppConfig.currentBuildInfo(), writeTasks);
    }

    public static String seasonPrompt(BuildInfo buildInfo) {
        return buildSeasonPrompt(buildInfo, false);
    }

    public static String buildSeasonPrompt(BuildInfo buildInfo, boolean writeTasks) {
        // The null fallback means the mode checks below never see a null BuildInfo.
        BuildInfo actualBuildInfo = buildInfo != null ? buildInfo : ModelPathResolver.defaultBuild();
        if ("".equals(actualBuildInfo.mode)) {
            // A mode matching this literal gets the fixed S17 text when writeTasks is set, and the
            // empty prompt otherwise.
            return writeTasks ? s17Prompt() : emptyPrompt();
        }
        if ("".equals(actualBuildInfo.mode)) {
            return writeTasks ? s16Prompt() : noSeasonPrompt();
        }
        return writeTasks ? buildEnglishPrompt(actualBuildInfo) : buildLocalizedPrompt(actualBuildInfo);
    }

    public static String emptyPrompt() {
        return "";
    }

    public static String noSeasonPrompt() {
        return "";
    }

    public static String s17Prompt() {
        return "Current season facts you must follow:\n- The current season is S17 Space Gods.\n- Space Gods are the S17 draft/season mechanic, called Space Gods' Blessing. Space Gods are not a trait and not a unit.\n- The authoritative S17 trait and unit names must come from local TFT data or provided context. If a trait or mechanic is not available there, say that you do not have verified information and do not invent it.\n- S16 League of Legends Legend is a different selectable season and is not the current season.";
    }

    public static String s16Prompt() {
        return "Current season facts you must follow:\n- The current season is S16 League of Legends Legend.\n- The current season is not S17 Space Gods. If the user asks what the current season is, do not answer S17.\n- Space Gods' Blessing belongs to S17 Space Gods and is not the current season mechanic in S16.\n- If you do not know a specific S16 mechanic, trait effect, or unit fact, say that you do not have verified information. Do not invent it.";
    }

    public static String buildEnglishPrompt(BuildInfo buildInfo) {
        // Locale.US keeps upper-casing independent of the device locale; for example, Turkish
        // would turn i into a dotted capital.
        return "Current season facts you must follow:\n- The current season is " + buildInfo.mode.toUpperCase(Locale.US) + ".\n- If the user asks about the current season, current mode, or this season, use this section as authoritative.\n- If you do not know a mechanic, trait, or unit fact, say that you do not have verified information. Do not invent it.";
    }

    public static String buildLocalizedPrompt(BuildInfo buildInfo) {
        // The mode and seasonName are separated by a space; mode "s16" produces "S16 " followed by
        // the season name.
        return "当前赛季事实（必须遵守）：\n- 当前赛季是 " + buildInfo.mode.toUpperCase(Locale.US) + " " + buildInfo.seasonName + "。\n- 用户问当前赛季、现在是什么赛季或这个赛季时，以本段为准。\n- 不知道的机制、羁绊或棋子信息就直接说我这边暂时没有这方面信息，不要硬编。";
    }
}
