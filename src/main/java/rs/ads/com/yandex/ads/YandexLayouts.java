/*
 * Holds fourteen int values under ordinal names in public static fields; none is final, so code
 * elsewhere can replace any of them.
 */
package rs.ads.com.yandex.ads;

/**
 * Fields are listed alphabetically, but read by ordinal name the values rise steadily from
 * layoutFirst to layoutFourteenth.
 */
public abstract class YandexLayouts {
    public static int layoutEighth = 2131428271;
    public static int layoutEleventh = 2131428560;
    public static int layoutFifth = 2131427903;
    public static int layoutFirst = 2131427457;
    public static int layoutFourteenth = 2131428968;
    public static int layoutFourth = 2131427829;
    public static int layoutNinth = 2131428489;
    public static int layoutSecond = 2131427543;
    public static int layoutSeventh = 2131428013;
    public static int layoutSixth = 2131427905;
    public static int layoutTenth = 2131428529;
    public static int layoutThird = 2131427598;
    public static int layoutThirteenth = 2131428829;
    public static int layoutTwelfth = 2131428710;

}
