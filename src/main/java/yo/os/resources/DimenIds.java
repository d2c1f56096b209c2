package yo.os.resources;

import yo.app.R;

/**
 * Maps dimension resources to mutable public static int fields. Most come from R.dimen and follow
 * the generated resource table; dimen1 to dimen12 are literal numbers instead.
 */
public abstract class DimenIds {
    public static int item_spacing = R.dimen.organizer_item_spacing;
  /**
   * Literal ids keep the number written here even when a rebuild renumbers R, so each one holds
   * only while its resource keeps that id.
   */
  public static int dimen1 = 2131165265;
  public static int dimen2 = 2131165293;
  public static int dimen3 = 2131165297;
  public static int dimen4 = 2131165442;
  public static int dimen5 = 2131165524;
  public static int dimen6 = 2131165562;
  public static int dimen7 = 2131165830;
  public static int dimen8 = 2131166638;
  public static int dimen9 = 2131166639;
  public static int dimen10 = 2131166798;
  public static int dimen11 = 2131166799;
  public static int dimen12 = 2131166918;
    /**
     * Each R.dimen reference must name an existing dimension resource, or this class fails to
     * compile.
     */
    public static int thumbnailCornerRadius = R.dimen.thumbnail_corner_radius;
    public static int buttonIconPadding = R.dimen.button_icon_padding;
    public static int previewPadding = R.dimen.widget_preview_padding;
    public static int widgetPreviewHeight = R.dimen.widget_preview_height;
    public static int dayCellPadding = R.dimen.forecast_day_cell_padding;
    public static int clockTimeMarginRight = R.dimen.clock_widget_time_margin_right;
    public static int clockItemPadding = R.dimen.clock_widget_item_padding;
    public static int weatherCellsBarOffset = R.dimen.radar_weather_cells_bar_offset;
    public static int labelMargin = R.dimen.radar_time_label_margin;
    public static int titlePadding = R.dimen.landscape_item_title_padding;
    public static int propertyPadding = R.dimen.property_padding;
    public static int leftColumnSpacing = R.dimen.radar_left_column_spacing;
    public static int legendPadding = R.dimen.radar_legend_padding;
  public static int thumbnailSize = R.dimen.sky_eraser_thumbnail_size;
}
