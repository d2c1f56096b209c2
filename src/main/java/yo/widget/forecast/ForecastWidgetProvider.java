/*
 * Widget provider for type code 3, matching ForecastWidgetConfigurationActivity.
 */
package yo.widget.forecast;

import yo.widget.WidgetProvider;

public class ForecastWidgetProvider extends WidgetProvider {
  public ForecastWidgetProvider() {
    super(3);
  }
}
