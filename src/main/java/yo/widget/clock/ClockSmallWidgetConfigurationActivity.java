/*
 * Configuration screen for widget type 6; it turns on the icon and background switches and leaves
 * the title switch off.
 */
package yo.widget.clock;

import yo.widget.ConfigFlags;
import yo.widget.WidgetConfigurationActivity;

public final class ClockSmallWidgetConfigurationActivity extends WidgetConfigurationActivity {
  public ClockSmallWidgetConfigurationActivity() {
    super(6);
    ConfigFlags c = new ConfigFlags();
    c.showIcon = true;
    c.showBackground = true;
    this.setConfigurationState(c);
  }
}
