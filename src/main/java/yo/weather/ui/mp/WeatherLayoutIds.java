/*
 * Static integer identifiers for weather layouts, menu items and strings. layoutMap is the content
 * view that StationsMapActivity sets.
 */
package yo.weather.ui.mp;

public abstract class WeatherLayoutIds {
    public static int layoutDetail = 2131624092;
    public static int layoutFooter = 2131624454;
    public static int layoutHeader = 2131624216;
    public static int layoutItem = 2131624115;
    public static int layoutList = 2131624035;
    public static int layoutMain = 2131624034;
    public static int layoutMap = 2131624484;
    public static int layoutSettings = 2131624485;
    public static int menuRefresh = 2131624483;
    public static int menuStations = 2131624482;
    public static int stringEmpty = 2131624535;
    public static int stringError = 2131624539;
    public static int stringSubtitle = 2131624534;
    public static int stringTitle = 2131624533;
}
