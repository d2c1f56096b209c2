/*
 * Holds seven int values under ordinal names in public static, non-final fields.
 */
package rs.ads.com.mytarget.ads;

public abstract class MyTargetLayouts {
    public static int layoutFifth = 2131428338;
    /**
     * Holds the same number as AdmobLayouts.layoutSecond.
     */
    public static int layoutFirst = 2131427424;
    public static int layoutFourth = 2131428336;
    public static int layoutSecond = 2131428332;
    public static int layoutSeventh = 2131428340;
    public static int layoutSixth = 2131428339;
    public static int layoutThird = 2131428333;

}
