/*
 * Holds one game's catalog entry in Chinese and English variants, with support flags and badge
 * settings, and chooses text and images for the UI language. Each localized getter goes through
 * pick, which prefers the English field only for an English UI and only when that field is
 * non-blank. Tags are stored as one comma-separated string and split when read. Badge display
 * combines an optional visibility flag, a type and two texts. shouldShowBadge decides whether a
 * badge appears, and getLocalizedBadgeText falls back to a built-in label for the known types.
 */
package com.cyrato.gameskill.data.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 游戏基础信息
 */
public class GameInfo {
    // 游戏包名
    private String packageName;
    // 游戏名称
    private String gameName;
    // English name
    private String gameNameEn;
    // 游戏图标链接
    private String gameIcon;
    // English icon
    private String gameIconEn;
    // 游戏背景图
    private String gameBackgroundImage;
    // English background image
    private String gameBackgroundImageEn;
    // 游戏简介
    private String gameDescription;
    // English description
    private String gameDescriptionEn;
    // 是否支持状态
    private int supportStatus;
    // 是否支持面板
    private int supportPanel;
    // 游戏类型标签（逗号分隔）
    private String gameTags;
    // English tags
    private String gameTagsEn;
    // 欢迎语（允许空）
    private String welcomeMessage;
    // English welcome message
    private String welcomeMessageEn;
    // 徽章类型：official/hot/recommend/beta/none
    private String badgeType;
    // 徽章展示文案
    private String badgeText;
    // English badge text
    private String badgeTextEn;
    // 徽章背景色（可选）
    private String badgeBackgroundColor;
    // 徽章文字色（可选）
    private String badgeTextColor;
    // 是否显示徽章（可选，不传则由 badgeType 推断）
    private Boolean badgeVisible;

    public String getPackageName() {
        return packageName;
    }

    public String getGameName() {
        return gameName;
    }

    public String getGameNameEn() {
        return gameNameEn;
    }

    public String getGameIcon() {
        return gameIcon;
    }

    public String getGameIconEn() {
        return gameIconEn;
    }

    public String getGameBackgroundImage() {
        return gameBackgroundImage;
    }

    public String getGameBackgroundImageEn() {
        return gameBackgroundImageEn;
    }

    public String getGameDescription() {
        return gameDescription;
    }

    public String getGameDescriptionEn() {
        return gameDescriptionEn;
    }

    /**
     * True only when the stored value is 1. The setter writes 1 or -1, and an object whose setter
     * never ran holds 0, which also reads false.
     */
    public boolean isSupportStatus() {
        return supportStatus == 1;
    }

    /**
     * Uses the same 1, -1 or 0 encoding as isSupportStatus.
     */
    public boolean isSupportPanel() {
        return supportPanel == 1;
    }

    public String getGameTags() {
        return gameTags;
    }

    public String getGameTagsEn() {
        return gameTagsEn;
    }

    /**
     * Splits only gameTags, with no language fallback; getLocalizedGameTagList does the fallback.
     */
    public List<String> getGameTagList() {
        return splitTags(gameTags);
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public String getWelcomeMessageEn() {
        return welcomeMessageEn;
    }

    public String getBadgeType() {
        return badgeType;
    }

    public String getBadgeText() {
        return badgeText;
    }

    public String getBadgeTextEn() {
        return badgeTextEn;
    }

    public String getBadgeBackgroundColor() {
        return badgeBackgroundColor;
    }

    public String getBadgeTextColor() {
        return badgeTextColor;
    }

    public Boolean getBadgeVisible() {
        return badgeVisible;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public void setGameNameEn(String gameNameEn) {
        this.gameNameEn = gameNameEn;
    }

    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    public void setGameIconEn(String gameIconEn) {
        this.gameIconEn = gameIconEn;
    }

    public void setGameBackgroundImage(String gameBackgroundImage) {
        this.gameBackgroundImage = gameBackgroundImage;
    }

    public void setGameBackgroundImageEn(String gameBackgroundImageEn) {
        this.gameBackgroundImageEn = gameBackgroundImageEn;
    }

    public void setGameDescription(String gameDescription) {
        this.gameDescription = gameDescription;
    }

    public void setGameDescriptionEn(String gameDescriptionEn) {
        this.gameDescriptionEn = gameDescriptionEn;
    }

    /**
     * Stores 1 or -1 and never 0, so an explicit false stays apart from never set, though both
     * read false.
     */
    public void setSupportStatus(boolean supportStatus) {
        this.supportStatus = supportStatus ? 1 : -1;
    }

    public void setSupportPanel(boolean supportPanel) {
        this.supportPanel = supportPanel ? 1 : -1;
    }

    public void setGameTags(String gameTags) {
        this.gameTags = gameTags;
    }

    public void setGameTagsEn(String gameTagsEn) {
        this.gameTagsEn = gameTagsEn;
    }

    public void setWelcomeMessage(String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
    }

    public void setWelcomeMessageEn(String welcomeMessageEn) {
        this.welcomeMessageEn = welcomeMessageEn;
    }

    public void setBadgeType(String badgeType) {
        this.badgeType = badgeType;
    }

    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;
    }

    public void setBadgeTextEn(String badgeTextEn) {
        this.badgeTextEn = badgeTextEn;
    }

    public void setBadgeBackgroundColor(String badgeBackgroundColor) {
        this.badgeBackgroundColor = badgeBackgroundColor;
    }

    public void setBadgeTextColor(String badgeTextColor) {
        this.badgeTextColor = badgeTextColor;
    }

    public void setBadgeVisible(Boolean badgeVisible) {
        this.badgeVisible = badgeVisible;
    }

    /**
     * Numeric id kept separately from packageName; no method here reads it.
     */
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLocalizedGameName(boolean englishUi) {
        return pick(englishUi, gameNameEn, gameName);
    }

    public String getLocalizedGameIcon(boolean englishUi) {
        return pick(englishUi, gameIconEn, gameIcon);
    }

    public String getLocalizedGameBackgroundImage(boolean englishUi) {
        return pick(englishUi, gameBackgroundImageEn, gameBackgroundImage);
    }

    public String getLocalizedGameDescription(boolean englishUi) {
        return pick(englishUi, gameDescriptionEn, gameDescription);
    }

    /**
     * The language is chosen before splitting. With englishUi true and gameTagsEn "RPG,Action",
     * the result is RPG and Action; if gameTagsEn is blank, gameTags is split instead.
     */
    public List<String> getLocalizedGameTagList(boolean englishUi) {
        return splitTags(pick(englishUi, gameTagsEn, gameTags));
    }

    public String getLocalizedWelcomeMessage(boolean englishUi) {
        return pick(englishUi, welcomeMessageEn, welcomeMessage);
    }

    /**
     * Text fields win over the type label. With an English UI, a blank badgeTextEn and badgeText
     * "新", the result is "新". With both texts blank and badgeType "beta", the result is "Beta".
     */
    public String getLocalizedBadgeText(boolean englishUi) {
        String text = pick(englishUi, badgeTextEn, badgeText);
        if (!isBlank(text)) {
            return text;
        }
        return defaultBadgeText(englishUi);
    }

    /**
     * An explicit false always hides the badge. The type none, in any letter case and with
     * surrounding spaces, hides it even when texts are set. An explicit true cannot force a badge
     * that has no type or text: badgeVisible true with all three fields blank returns false.
     */
    public boolean shouldShowBadge() {
        if (badgeVisible != null && !badgeVisible) {
            return false;
        }
        if ("none".equalsIgnoreCase(safe(badgeType))) {
            return false;
        }
        return !isBlank(badgeType) || !isBlank(badgeText) || !isBlank(badgeTextEn);
    }

    /**
     * Matches against the trimmed type, lowercased with Locale.ROOT so the device locale cannot
     * change the match. " HOT " maps to "Hot" or "热门". An unknown or missing type gives an empty
     * string, never null.
     */
    private String defaultBadgeText(boolean englishUi) {
        String type = safe(badgeType).toLowerCase(Locale.ROOT);
        switch (type) {
            case "official":
                return englishUi ? "Official" : "官方";
            case "recommend":
                return englishUi ? "Recommended" : "推荐";
            case "hot":
                return englishUi ? "Hot" : "热门";
            case "beta":
                return englishUi ? "Beta" : "测试";
            default:
                return "";
        }
    }

    /**
     * The fallback is returned without any check, so each string getter except
     * getLocalizedBadgeText can return null.
     */
    private static String pick(boolean englishUi, String preferred, String fallback) {
        if (englishUi && !isBlank(preferred)) {
            return preferred;
        }
        return fallback;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Trims as well as guarding against null, so comparisons see the trimmed value.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Only null or empty input yields a new empty list. Any other input becomes a fixed-size list
     * from Arrays.asList, so add or remove on it throws. Parts are not trimmed, and split drops
     * trailing empty parts: "a, b," gives "a" and " b", and a string of only spaces gives one
     * blank tag.
     */
    private static List<String> splitTags(String tags) {
        if (tags == null || tags.isEmpty()) {
            return new ArrayList<>();
        }
        return Arrays.asList(tags.split(","));
    }
}
