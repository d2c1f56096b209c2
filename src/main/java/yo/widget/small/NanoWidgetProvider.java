package yo.widget.small;

import yo.widget.WidgetProvider;

/**
 * Passes the same value as NanoWidgetConfigurationActivity.
 */
public class NanoWidgetProvider extends WidgetProvider {
    public NanoWidgetProvider() {
        super(2);
    }
}
