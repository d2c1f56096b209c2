package yo.widget.forecast.view;

/**
 * The forecast widget layout that ForecastViewController computes from the widget size, theme and
 * forecast length on every build: layouts, cell counts and widths in px.
 */
public class ForecastLayout extends ForecastSettings {
    public int layoutId;
    public int liveDayCellLayoutId;
    public int dayCellLayoutId;
    public int dayCellWidth;
    /**
     * Max width of the today cell's location name; 0 leaves it unlimited.
     */
    public int todayCellWidth;
    public int dayCellCount;
    public int selectedColor;
    public boolean cellColorVisible;
    public boolean enabled;
    public boolean highlighted;
}
