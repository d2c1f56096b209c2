/*
 * Holds the display settings that the forecast cell builders read. create fills every field from
 * WidgetSettings and WidgetInfo in one call and works out isDark from the theme, so callers get a
 * complete style.
 */
package yo.widget.forecast.view;

import rs.lib.RsSystemContext;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

public class ForecastCellStyle {
    public boolean enabled;
    public WidgetSettings.ThemeMode theme;
    public float textSize;
    /**
     * Font color
     */
    public int textColor;
    public int backgroundColor;
    public int iconColor;

    /**
     * Weather icon set to use
     */
    public String themeName;
    public boolean isDark;

    public boolean showIcons;
    public int rowCount;
    public boolean showLine;

    public boolean showTrailing;
    public static ForecastCellStyle create(WidgetSettings widgetSettings, WidgetInfo widgetInfo) {
        ForecastCellStyle style = new ForecastCellStyle();

        style.theme = widgetSettings.theme;


        // textSize receives the background alpha, which ForecastTimeController.applyTextStyle
        // assigns to a view's alpha when widget updates are enabled.
        style.textSize = widgetSettings.getBackgroundAlpha();
        style.textColor = widgetSettings.textColor;
        style.backgroundColor = widgetSettings.backgroundColor;

        style.iconColor = widgetSettings.textColor;
        style.themeName = widgetSettings.getIconSetFor(RsSystemContext.requireInstance().getAppContext());

        // The rounded-corners setting is carried as showTrailing, which picks the rounded
        // backgrounds for the first and last cells.
        style.showTrailing = widgetSettings.roundedCorners;
        style.rowCount = widgetInfo.widgetId;
        style.showIcons = widgetInfo.getShowControls();
        style.showLine = widgetSettings.boldFont;
        style.enabled = true;
        // Both dark modes, plain and colored, count as dark.
        style.isDark = style.theme == WidgetSettings.ThemeMode.THEME_DARK || style.theme == WidgetSettings.ThemeMode.THEME_DARK_COLOR;
        return style;
    }

}
