/*
 * Holds a single int value in a public static, non-final field.
 */
package rs.ads.com.yandex.ads;

public abstract class YandexStrings {
    public static int stringFirst = 2131624551;

}
