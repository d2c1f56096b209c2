/*
 * Three on/off switches handed to a widget configuration screen's state.
 */
package yo.widget;

public final class ConfigFlags {
  public boolean showBackground;
  public boolean showIcon;
  public boolean showTitle;
}
