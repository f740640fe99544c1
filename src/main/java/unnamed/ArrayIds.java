/*
 * Holds integer ids as static fields: eight mutable ones filled by the static initializer, and
 * eight constants copied from R.array that give the delta and tft title and description arrays,
 * one of each per language, English and Chinese.
 */
package unnamed;

public abstract class ArrayIds {
    /**
     * These fields are not final, so any code may reassign them; until then they hold the static
     * initializer's values.
     */
    public static int resId1;
    public static int resId2;
    public static int resId3;
    public static int resId4;
    public static int resId5;
    public static int resId6;
    public static int resId7;
    public static int resId8;

    static {
        // The static block runs once, when ArrayIds is first initialised, before any of its static
        // fields can be read.
        ArrayIds.resId1 = 2130903044;
        ArrayIds.resId2 = 2130903045;
        ArrayIds.resId3 = 2130903046;
        ArrayIds.resId4 = 2130903047;
        ArrayIds.resId5 = 2130903049;
        ArrayIds.resId6 = 2130903050;
        ArrayIds.resId7 = 2130903051;
        ArrayIds.resId8 = 2130903052;
    }

    // String arrays (R.array) of the game detail screen's feature list.
    public static final int deltaTitlesEn = com.cyrato.gameskill.R.array.delta_titles_en;
    public static final int deltaTitlesZh = com.cyrato.gameskill.R.array.delta_titles_zh;
    public static final int deltaDescriptionsEn = com.cyrato.gameskill.R.array.delta_descriptions_en;
    public static final int deltaDescriptionsZh = com.cyrato.gameskill.R.array.delta_descriptions_zh;
    public static final int tftTitlesEn = com.cyrato.gameskill.R.array.tft_titles_en;
    public static final int tftTitlesZh = com.cyrato.gameskill.R.array.tft_titles_zh;
    public static final int tftDescriptionsEn = com.cyrato.gameskill.R.array.tft_descriptions_en;
    public static final int tftDescriptionsZh = com.cyrato.gameskill.R.array.tft_descriptions_zh;
}
