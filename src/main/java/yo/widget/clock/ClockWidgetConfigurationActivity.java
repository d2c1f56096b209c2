/*
 * Configuration screen for widget type 5, with the icon and background switches on and the title
 * switch off.
 */
package yo.widget.clock;

import yo.widget.ConfigFlags;
import yo.widget.WidgetConfigurationActivity;

public final class ClockWidgetConfigurationActivity extends WidgetConfigurationActivity {
  public ClockWidgetConfigurationActivity() {
    super(5);
    ConfigFlags c = new ConfigFlags();
    c.showIcon = true;
    c.showBackground = true;
    this.setConfigurationState(c);
  }
}
