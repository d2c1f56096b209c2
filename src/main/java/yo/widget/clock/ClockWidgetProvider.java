/*
 * Widget provider for type code 5, shared with ClockWidgetConfigurationActivity.
 */
package yo.widget.clock;

import yo.widget.WidgetProvider;

public final class ClockWidgetProvider extends WidgetProvider {
  public ClockWidgetProvider() {
    super(5);
  }
}
