/*
 * Holds 45 integer constants as public static fields for other code to read by name. None of the
 * fields is final, so any code may assign a new value at run time and every later reader sees it.
 * The class is abstract and adds nothing else, so the fields are its whole content.
 */
package unnamed;

public abstract class DrawableIds {
    /**
     * Values rise strictly in declaration order but with uneven gaps. For example, drawableIda to
     * drawableIdb differs by 2 and drawableIdu to drawableIdv by 11, so no value can be computed
     * from its neighbour.
     */
    public static int drawableIda = 2131230760;
    public static int drawableIdb = 2131230762;
    public static int drawableIdc = 2131230763;
    public static int drawableIdd = 2131230764;
    public static int drawableIde = 2131230767;
    public static int drawableIdf = 2131230768;
    public static int drawableIdg = 2131230769;
    public static int drawableIdh = 2131230770;
    public static int drawableIdi = 2131230775;
    public static int drawableIdj = 2131230776;
    public static int drawableIdk = 2131230777;
    public static int drawableIdl = 2131230779;
    public static int drawableIdm = 2131230780;
    public static int drawableIdn = 2131230781;
    public static int drawableIdo = 2131230784;
    public static int drawableIdp = 2131230786;
    public static int drawableIdq = 2131230787;
    public static int drawableIdr = 2131230789;
    public static int drawableIds = 2131230790;
    public static int drawableIdt = 2131230791;
    public static int drawableIdu = 2131230797;
    public static int drawableIdv = 2131230808;
    public static int drawableIdw = 2131230809;
    public static int drawableIdx = 2131230810;
    public static int drawableIdy = 2131230811;
    public static int drawableIdz = 2131230812;
    public static int drawableIdA = 2131230818;
    public static int drawableIdB = 2131230819;
    public static int drawableIdC = 2131230820;
    public static int drawableIdD = 2131230821;
    public static int drawableIdE = 2131230822;
    public static int drawableIdF = 2131230823;
    public static int drawableIdG = 2131230824;
    public static int drawableIdH = 2131230825;
    public static int drawableIdI = 2131230826;
    public static int drawableIdJ = 2131230827;
    public static int drawableIdK = 2131230829;
    public static int drawableIdL = 2131230830;
    public static int drawableIdM = 2131230831;
    public static int drawableIdN = 2131230832;
    public static int drawableIdO = 2131230833;
    public static int drawableIdP = 2131230834;
    public static int drawableIdQ = 2131230835;
    public static int drawableIdR = 2131230836;
    public static int drawableIdS = 2131230837;
}
