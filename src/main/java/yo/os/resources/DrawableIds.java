package yo.os.resources;

import yo.app.R;

/**
 * Holds drawable resource ids as mutable public static ints, grouped by the feature named in each
 * R reference: search, reports, maps, widgets, weather icon sets and the sky eraser. A lettered
 * block and a numbered block hold literal ids rather than R references. Fields named Replaced and
 * Replacement pair an icon of the weather set with the one that stands in for it in another set,
 * and the two Range fields bound a span instead of forming a pair.
 */
public abstract class DrawableIds {
    public static int item_overlay = R.drawable.item_overlay;
  /**
   * From drawableA onward these are fixed numbers, so each points at the same resource only while
   * a rebuild leaves its id unchanged; unlike the R references, they are not checked against the
   * resource table at compile time.
   */
  public static int drawableA = 2131231219;
  public static int drawableB = 2131231617;
  public static int drawableC = 2131231842;
  public static int drawableD = 2131231846;
  public static int drawableE = 2131231850;
  public static int drawableF = 2131231859;
  public static int drawableG = 2131231860;
  public static int drawableH = 2131231861;
  public static int drawableI = 2131231862;
  public static int drawableJ = 2131231863;
  public static int drawableK = 2131231864;
  public static int drawableL = 2131231865;
  public static int drawableM = 2131231866;
  public static int drawableN = 2131231867;
  public static int drawableO = 2131231868;
  public static int drawableP = 2131231869;
  public static int drawableQ = 2131231870;
  public static int drawableR = 2131231872;
  public static int drawableS = 2131231874;
  public static int drawableT = 2131231876;
  public static int drawableU = 2131231877;
  public static int drawableV = 2131231878;
  public static int drawableW = 2131231879;
  public static int drawableX = 2131231880;
  public static int drawableY = 2131231881;
  public static int drawableZ = 2131231882;
  /**
   * The numbered block follows the same rule; its values ascend, with drawable26 ending just below
   * drawableA and drawable27 starting just above drawableZ.
   */
  public static int drawable1 = 2131230913;
  public static int drawable2 = 2131230999;
  public static int drawable3 = 2131231001;
  public static int drawable4 = 2131231012;
  public static int drawable5 = 2131231029;
  public static int drawable6 = 2131231035;
  public static int drawable7 = 2131231045;
  public static int drawable8 = 2131231046;
  public static int drawable9 = 2131231050;
  public static int drawable10 = 2131231053;
  public static int drawable11 = 2131231073;
  public static int drawable12 = 2131231078;
  public static int drawable13 = 2131231082;
  public static int drawable14 = 2131231102;
  public static int drawable15 = 2131231104;
  public static int drawable16 = 2131231118;
  public static int drawable17 = 2131231123;
  public static int drawable18 = 2131231133;
  public static int drawable19 = 2131231147;
  public static int drawable20 = 2131231152;
  public static int drawable21 = 2131231153;
  public static int drawable22 = 2131231154;
  public static int drawable23 = 2131231157;
  public static int drawable24 = 2131231159;
  public static int drawable25 = 2131231178;
  public static int drawable26 = 2131231218;
  public static int drawable27 = 2131231883;
  public static int drawable28 = 2131231885;
  public static int drawable29 = 2131231888;
  public static int drawable30 = 2131231889;
  public static int drawable31 = 2131231891;
  public static int drawable32 = 2131231892;
    /**
     * Search list icons; each R.drawable reference must name an existing drawable, or the class
     * does not compile.
     */
    public static int targetIcon = R.drawable.ic_search_target;
    public static int recentIcon = R.drawable.ic_search_recent;
    public static int airportIcon = R.drawable.ic_search_airport;
    public static int ic_edit_white_24dp = R.drawable.ic_edit_white_24dp;
    public static int iconForAction2 = R.drawable.ic_landscape_surprise;
    public static int restore = R.drawable.ic_category_restore;
    /**
     * Report icons by weather kind: clear and partly cloudy have day and night variants, and the
     * other five kinds have one icon each.
     */
    public static int iconClearDay = R.drawable.report_clear_day;
    public static int iconClearNight = R.drawable.report_clear_night;
    public static int iconPartlyCloudyDay = R.drawable.report_partly_cloudy_day;
    public static int iconPartlyCloudyNight = R.drawable.report_partly_cloudy_night;
    public static int iconThunderstorm = R.drawable.report_thunderstorm;
    public static int iconSnowAndRain = R.drawable.report_snow_and_rain;
    public static int iconOvercast = R.drawable.report_overcast;
    public static int iconRain = R.drawable.report_rain;
    public static int iconSnow = R.drawable.report_snow;
    public static int errorIcon = R.drawable.suggestion_error_icon;
    /**
     * Comes from the platform's android.R rather than the app's R, so it is the framework's alert
     * icon and needs no drawable in the app.
     */
    public static int alertIcon = android.R.drawable.ic_dialog_alert;
    public static int locationIcon = R.drawable.ic_location_city_grey_24dp;
    public static int locationMarker = R.drawable.map_location_marker;
    public static int stationIcon = R.drawable.map_station_icon;
    public static int aboutIcon = R.drawable.ic_yowindow;
    public static int widgetBackground = R.drawable.small_widget_background;
    public static int colorBrightIcon = R.drawable.ic_weather_color_bright;
    public static int placeholderIcon = R.drawable.ic_weather_cell_placeholder;
    /** Shown while a dialog's picture loads (the sale dialog's). */
    public static int imagePlaceholder = R.drawable.landscape_thumbnail_placeholder;
    /** First of the weather icon set; WidgetIcons and the lists add an icon index to it (ids pinned in public.xml). */
    public static int defaultIcon = R.drawable.weather_icon_clear;
    /** A row without weather shows the set's "unsupported" icon, as the weather lists do. */
    public static int defaultWeatherIcon = R.drawable.weather_icon_unsupported;
    // "shape" set (tinted white): snow and rain would read as plain rain or snow
    public static int shapeReplacedIcon = R.drawable.weather_icon_mixed;
    /**
     * Read together with shapeReplacedIcon just above; changing one without the other breaks the
     * pair.
     */
    public static int shapeReplacementIcon = R.drawable.weather_icon_shape_mixed;
    // "colorBright" set (dark backgrounds): lighter clouds, and one icon for the mist kinds
    public static int brightReplacedIcon1 = R.drawable.weather_icon_fair;
    /**
     * Each brightReplacedIconN pairs with the brightReplacementIconN of the same number; fair,
     * partly cloudy and mostly cloudy come in day and night forms, while cloudy and thunderstorm
     * have one pair each.
     */
    public static int brightReplacementIcon1 = R.drawable.weather_icon_bright_fair;
    public static int brightReplacedIcon2 = R.drawable.weather_icon_partly_cloudy;
    public static int brightReplacementIcon2 = R.drawable.weather_icon_bright_partly_cloudy;
    public static int brightReplacedIcon3 = R.drawable.weather_icon_mostly_cloudy;
    public static int brightReplacementIcon3 = R.drawable.weather_icon_bright_mostly_cloudy;
    public static int brightReplacedIcon4 = R.drawable.weather_icon_fair_night;
    public static int brightReplacementIcon4 = R.drawable.weather_icon_bright_fair_night;
    public static int brightReplacedIcon5 = R.drawable.weather_icon_partly_cloudy_night;
    public static int brightReplacementIcon5 = R.drawable.weather_icon_bright_partly_cloudy_night;
    public static int brightReplacedIcon6 = R.drawable.weather_icon_mostly_cloudy_night;
    public static int brightReplacementIcon6 = R.drawable.weather_icon_bright_mostly_cloudy_night;
    /**
     * As the first and last ids of a range, these only make sense when compared as numbers, so
     * which icons fall inside depends on the ids the resource build assigns between
     * weather_icon_dust and weather_icon_thick_mist.
     */
    public static int brightReplacedRangeFirst = R.drawable.weather_icon_dust;
    public static int brightReplacedRangeLast = R.drawable.weather_icon_thick_mist;
    public static int brightRangeReplacementIcon = R.drawable.weather_icon_bright_mist;
    public static int brightReplacedIcon7 = R.drawable.weather_icon_cloudy;
    public static int brightReplacementIcon7 = R.drawable.weather_icon_bright_cloudy;
    public static int brightReplacedIcon8 = R.drawable.weather_icon_thunderstorm;
    public static int brightReplacementIcon8 = R.drawable.weather_icon_bright_thunderstorm;
    /**
     * Sky eraser images: undo, three marker colors, a preview, and result images for the red and
     * blue markers only.
     */
    public static int undo = R.drawable.sky_eraser_undo;
    public static int redMarker = R.drawable.sky_eraser_red_marker;
    public static int blueMarker = R.drawable.sky_eraser_blue_marker;
    public static int yellowMarker = R.drawable.sky_eraser_yellow_marker;
    public static int preview = R.drawable.sky_eraser_preview;
    public static int redMarkerResult = R.drawable.sky_eraser_red_marker_result;
    public static int blueMarkerResult = R.drawable.sky_eraser_blue_marker_result;
}
