/*
 * Carries one app banner's data, with separate Chinese and English title, subtitle and image
 * fields, and chooses which language to show. All three localized getters go through pick. pick
 * returns the English value only when the UI is English and that value is non-blank. Otherwise it
 * returns the Chinese value unchanged, even when that value is null or blank.
 */
package com.cyrato.gameskill.data.model;

public class AppGameBanner {
    private long bannerId;
    private String scene;
    private String gamePackageName;
    private String titleZh;
    private String titleEn;
    private String imageZhUrl;
    private String imageEnUrl;
    private String actionType;
    private String actionValue;
    private String subtitleZh;
    private String subtitleEn;
    /**
     * Ordering key stored as given; nothing in this class sorts by it or reads it apart from its
     * getter.
     */
    private int sort;

    public long getBannerId() {
        return bannerId;
    }

    public void setBannerId(long bannerId) {
        this.bannerId = bannerId;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getGamePackageName() {
        return gamePackageName;
    }

    public void setGamePackageName(String gamePackageName) {
        this.gamePackageName = gamePackageName;
    }

    public String getTitleZh() {
        return titleZh;
    }

    public void setTitleZh(String titleZh) {
        this.titleZh = titleZh;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public String getImageZhUrl() {
        return imageZhUrl;
    }

    public void setImageZhUrl(String imageZhUrl) {
        this.imageZhUrl = imageZhUrl;
    }

    public String getImageEnUrl() {
        return imageEnUrl;
    }

    public void setImageEnUrl(String imageEnUrl) {
        this.imageEnUrl = imageEnUrl;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getActionValue() {
        return actionValue;
    }

    public void setActionValue(String actionValue) {
        this.actionValue = actionValue;
    }

    public String getSubtitleZh() {
        return subtitleZh;
    }

    public void setSubtitleZh(String subtitleZh) {
        this.subtitleZh = subtitleZh;
    }

    public String getSubtitleEn() {
        return subtitleEn;
    }

    public void setSubtitleEn(String subtitleEn) {
        this.subtitleEn = subtitleEn;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    /**
     * With englishUi true, titleEn "Sale" gives "Sale", but a titleEn of only spaces falls back to
     * titleZh.
     */
    public String getLocalizedTitle(boolean englishUi) {
        return pick(englishUi, titleEn, titleZh);
    }

    public String getLocalizedSubtitle(boolean englishUi) {
        return pick(englishUi, subtitleEn, subtitleZh);
    }

    /**
     * Uses the same fallback as the title, so an English UI still gets the Chinese image URL when
     * imageEnUrl is null or blank.
     */
    public String getLocalizedImageUrl(boolean englishUi) {
        return pick(englishUi, imageEnUrl, imageZhUrl);
    }

    /**
     * The fallback is returned without any check, so the result can be null or blank when both
     * values are missing.
     */
    private static String pick(boolean englishUi, String preferred, String fallback) {
        if (englishUi && !isBlank(preferred)) {
            return preferred;
        }
        return fallback;
    }

    /**
     * A string of only whitespace counts as blank, because trim runs before the empty check.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
