package yo.os.resources;

import yo.app.R;

/**
 * Holds view and layout resource ids as mutable public static ints. The lettered and numbered
 * blocks are literal numbers; the named fields are R.id view ids, except alertWithCheckbox, an
 * R.layout id that StringIds.checkboxAlertLayout also holds.
 */
public abstract class LayoutIds {
  /**
   * Literal ids are not checked against the resource table; each stays valid only while its
   * resource keeps this number.
   */
  public static int layoutA = 2131428738;
  public static int layoutB = 2131428755;
  public static int layoutC = 2131428789;
  public static int layoutD = 2131428829;
  public static int layoutE = 2131428848;
  public static int layoutF = 2131428913;
  public static int layout1 = 2131427351;
  public static int layout2 = 2131427449;
  public static int layout3 = 2131427468;
  public static int layout4 = 2131427506;
  public static int layout5 = 2131427517;
  public static int layout6 = 2131427583;
  public static int layout7 = 2131427601;
  public static int layout8 = 2131427937;
  public static int layout9 = 2131428013;
  public static int layout10 = 2131428031;
  public static int layout11 = 2131428051;
  public static int layout12 = 2131428052;
  public static int layout13 = 2131428160;
  public static int layout14 = 2131428164;
  public static int layout15 = 2131428208;
  public static int layout16 = 2131428231;
  public static int layout17 = 2131428236;
  public static int layout18 = 2131428286;
  public static int layout19 = 2131428397;
  public static int layout20 = 2131428488;
  public static int layout21 = 2131428497;
  public static int layout22 = 2131428507;
  public static int layout23 = 2131428513;
  public static int layout24 = 2131428525;
  public static int layout25 = 2131428565;
  public static int layout26 = 2131428568;
    /**
     * R.id values name views inside inflated layouts, so findViewById with them finds a view only
     * in a layout that declares that id.
     */
    public static int progress_bar = R.id.progress_bar;
    /** An alert's view: the checkbox alert_checkbox (the external storage warning). */
    public static int alertWithCheckbox = R.layout.alert_with_checkbox;
    public static int icon = R.id.icon;
    public static int title = R.id.title;
    public static int subtitle = R.id.subtitle;
    public static int progress = R.id.progress;
    public static int adContainer = R.id.adContainer;
    public static int removeAdsContainer = R.id.removeAdsContainer;
    public static int removeAdsText = R.id.removeAdsText;
    public static int image = R.id.image;
    public static int message = R.id.message;
    public static int unlockButton = R.id.unlock_button;
  /**
   * The same R.id.fragment_container that RadarActivity passes to YoActivity as the id of its
   * fragment container view.
   */
  public static int fragmentContainer = R.id.fragment_container;
    public static int ADS_STUB = R.id.ads_stub;
}
