/*
 * Configuration screen for widget type 3 that turns on only the icon switch, leaving background
 * and title off.
 */
package yo.widget.forecast;

import yo.widget.ConfigFlags;
import yo.widget.WidgetConfigurationActivity;

public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {
  public ForecastWidgetConfigurationActivity() {
    super(3);
    ConfigFlags c = new ConfigFlags();
    c.showIcon = true;
    this.setConfigurationState(c);
  }
}
