/*
 * Abstract holder of twelve public static int style resource ids, grouped only by this class; the
 * fields are not final, so any code with access can reassign them at runtime.
 */
package unnamed;

/**
 * Style resource ids.
 */
public abstract class StyleResources {
    
    public static int style1 = 2131755009;
    public static int style2 = 2131755016;

    public static int style3 = 2131755017;
    public static int style4 = 2131755018;
    public static int style5 = 2131755019;
    public static int style6 = 2131755020;
    public static int style7 = 2131755021;
    public static int style8 = 2131755022;
    public static int style9 = 2131755023;
    public static int style10 = 2131755024;
    public static int style11 = 2131755025;
    public static int style12 = 2131755029;
}
