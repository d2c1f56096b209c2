/*
 * Holds nine int values under ordinal names in public static fields; none is final, so any code
 * can reassign them and readers see whatever was last stored.
 */
package rs.ads.com.googleadmob;

public abstract class AdmobLayouts {
    public static int layoutEighth = 2131427432;
    public static int layoutFifth = 2131427427;
    public static int layoutFirst = 2131427423;
    public static int layoutFourth = 2131427426;
    public static int layoutNinth = 2131427433;
    public static int layoutSecond = 2131427424;
    public static int layoutSeventh = 2131427430;
    public static int layoutSixth = 2131427428;
    public static int layoutThird = 2131427425;
}
