/*
 * Holds static attribute id arrays and one int field. None of them is final, so any code can
 * replace them, and the three empty arrays contain no attributes.
 */
package unnamed;

public abstract class StyleableAttrs {
    public static int[] textAttrs = {16843173, 16843551, 16844359, 2130968624, 2130969202};
    public static int[] paddingAttrs = {2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103};
    public static int[] layoutAttrs = {};
    public static int flags;
    public static int[] marginAttrs = {};
    public static int[] shadowAttrs = {16843173, 16844052};
    public static int[] borderAttrs = {};
    public static int[] iconAttrs = {16842948};
}
