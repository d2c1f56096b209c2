/*
 * Holds three int values in public static, non-final fields that callers read directly.
 */
package rs.ads.com.googleadmob;

public abstract class AdmobStrings {
    public static int stringFirst = 2131624078;
    public static int stringSecond = 2131624079;
    public static int stringThird = 2131624329;
}
