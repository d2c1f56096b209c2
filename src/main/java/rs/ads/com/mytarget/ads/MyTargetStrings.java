/*
 * Holds three consecutive int values in public static, non-final fields.
 */
package rs.ads.com.mytarget.ads;

public abstract class MyTargetStrings {
    public static int stringFirst = 2131624319;
    public static int stringSecond = 2131624320;
    public static int stringThird = 2131624321;

}
