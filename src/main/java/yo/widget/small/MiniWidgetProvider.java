package yo.widget.small;

import yo.widget.WidgetProvider;

/**
 * Passes the same value as MiniWidgetConfigurationActivity.
 */
public class MiniWidgetProvider extends WidgetProvider {

    public MiniWidgetProvider() {
        super(1);
    }
}
