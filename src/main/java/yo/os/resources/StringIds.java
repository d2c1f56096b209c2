package yo.os.resources;

import yo.app.R;

/**
 * Keeps string resource ids as literal numbers and, below them, layout ids from R.layout despite
 * the class name; checkboxAlertLayout names the same layout as LayoutIds.alertWithCheckbox.
 */
public abstract class StringIds {
  /**
   * Literal ids stay at the written number and are not checked against the resource table at
   * compile time.
   */
  public static int string1 = 2131623978;
  public static int string2 = 2131624065;
  public static int string3 = 2131624068;
  public static int string4 = 2131624076;
  public static int string5 = 2131624091;
  public static int string6 = 2131624124;
  public static int string7 = 2131624220;
  public static int string8 = 2131624432;
  public static int string9 = 2131624435;
  public static int string10 = 2131624436;
  public static int string11 = 2131624506;
  public static int string12 = 2131624521;
  public static int string13 = 2131624522;
  public static int string14 = 2131624525;
  public static int string15 = 2131624527;
  public static int string16 = 2131624528;
  public static int string17 = 2131624529;
  public static int string18 = 2131624530;
  public static int string19 = 2131624553;
    /**
     * Progress and error footer layouts of the landscape card.
     */
    public static int footer_progress = R.layout.landscape_card_footer_progress;
    public static int footer_error = R.layout.landscape_card_footer_error;
    public static int dialog_list_item = R.layout.dialog_list_item;
    /** An alert's view: the checkbox alert_checkbox (the temperature notification reminder). */
    public static int checkboxAlertLayout = R.layout.alert_with_checkbox;
    public static int listItemLayout = R.layout.location_list_item;
    public static int weatherItemLayout = R.layout.location_weather_item;
    /**
     * Separate layout ids for a plain and a selected radar time label.
     */
    public static int timeLabel = R.layout.radar_time_label;
    public static int timeLabelSelected = R.layout.radar_time_label_selected;
}
