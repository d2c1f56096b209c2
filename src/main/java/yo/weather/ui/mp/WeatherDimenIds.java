/*
 * Static integer identifiers, read by name elsewhere, for weather UI sizes, margins, icons, chart
 * metrics, colors and labels. StationsMapActivity passes cardCorner to its base constructor.
 */
package yo.weather.ui.mp;

/**
 * The fields are public, static and not final, so a write from any class changes the value that
 * every later reader sees; nothing here checks the values or keeps them distinct.
 */
public abstract class WeatherDimenIds {
    public static int backgroundTint = 2131427643;
    public static int buttonCorner = 2131428656;
    public static int buttonHeight = 2131428525;
    public static int cardCorner = 2131427937;
    public static int cardPadding = 2131428013;
    public static int chartHeight = 2131428515;
    public static int chartPadding = 2131428517;
    public static int chartStroke = 2131428518;
    public static int chartWidth = 2131428516;
    public static int dividerColor = 2131427771;
    public static int footerHeight = 2131428755;
    public static int headerHeight = 2131428734;
    public static int humidityLabel = 2131428975;
    public static int iconLarge = 2131427583;
    public static int iconMedium = 2131427484;
    public static int iconSmall = 2131427483;
    public static int listSpacing = 2131428497;
    public static int marginLarge = 2131428235;
    public static int marginMedium = 2131428215;
    public static int marginSmall = 2131428189;
    public static int pressureLabel = 2131428976;
    public static int shadowSize = 2131428700;
    public static int sunriseLabel = 2131428825;
    public static int sunsetLabel = 2131428829;
    public static int textLarge = 2131428186;
    public static int textMedium = 2131428185;
    public static int textSmall = 2131428059;
    public static int toolbarHeight = 2131428242;
    public static int tooltipHeight = 2131428789;
    public static int tooltipWidth = 2131428783;
    public static int windLabel = 2131428850;
}
