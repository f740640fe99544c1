/*
 * Fifteen static int resource IDs, resId0 through resId14; none is final, so any code can reassign
 * them.
 */
package unnamed;

/**
 * 资源 ID 常量。
 */
public abstract class ResourceIds9 {
    public static int resId0 = 2131755082;
    public static int resId1 = 2131755083;
    public static int resId2 = 2131755084;
    public static int resId3 = 2131755085;
    public static int resId4 = 2131755086;
    public static int resId5 = 2131755087;
    public static int resId6 = 2131755088;
    public static int resId7 = 2131755089;
    /**
     * The values rise by one each step except here, where one value is skipped between resId7 and
     * resId8.
     */
    public static int resId8 = 2131755091;
    public static int resId9 = 2131755092;
    public static int resId10 = 2131755093;
    public static int resId11 = 2131755094;
    public static int resId12 = 2131755095;
    public static int resId13 = 2131755096;
    public static int resId14 = 2131755097;
}
