/*
 * Widget provider for type code 6, the code ClockSmallWidgetConfigurationActivity also passes.
 */
package yo.widget.clock;

import yo.widget.WidgetProvider;

public final class ClockSmallWidgetProvider extends WidgetProvider {
  public ClockSmallWidgetProvider() {
    super(6);
  }
}
