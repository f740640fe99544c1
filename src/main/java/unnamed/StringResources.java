/*
 * Holds 16 public static int constants that other code reads by name. None is final, so any code
 * may reassign them, and their values rise strictly in declaration order.
 */
package unnamed;

public abstract class StringResources {
    public static int stringIdA = 2131820959;
    public static int stringIdB = 2131821100;
    public static int stringIdC = 2131821304;
    public static int stringIdD = 2131821371;
    public static int stringIdE = 2131821378;
    public static int stringIdF = 2131821379;
    public static int stringIdG = 2131821515;
    public static int stringIdH = 2131821556;
    public static int stringIdI = 2131821564;
    public static int stringIdJ = 2131821578;
    public static int stringIdK = 2131821588;
    public static int stringIdL = 2131821589;
    public static int stringIdM = 2131821596;
    public static int stringIdN = 2131821597;
    public static int stringIdO = 2131821656;
    public static int stringIdP = 2131821664;
}
