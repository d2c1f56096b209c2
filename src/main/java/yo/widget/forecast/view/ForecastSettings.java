package yo.widget.forecast.view;

/**
 * The time row's part of the forecast widget layout, read by ForecastTimeController.
 */
public class ForecastSettings {
    /**
     * Most time cells the row may show.
     */
    public int maxCellCount;
    /**
     * Width of one time cell in px.
     */
    public int cellWidth;
    public int timeCellLayoutId;
}
