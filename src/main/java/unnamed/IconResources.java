/*
 * Abstract holder of ten public static int icon resource ids; the fields are not final, so any
 * code with access can reassign them.
 */
package unnamed;

/**
 * Resource ids.
 */
public abstract class IconResources {
    
    public static int icon1 = 2131230952;
    public static int icon2 = 2131231424;
    public static int icon3 = 2131231426;
    public static int icon4 = 2131231434;
    public static int icon5 = 2131231435;
    public static int icon6 = 2131231436;
    public static int icon7 = 2131231445;
    public static int icon8 = 2131231446;
    public static int icon9 = 2131231448;
    public static int icon10 = 2131231470;
}
