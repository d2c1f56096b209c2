/*
 * Configuration screen that passes 4 to its base class and starts with the icon and background
 * options switched on.
 */
package yo.widget.inspector;

import yo.widget.ConfigFlags;
import yo.widget.WidgetConfigurationActivity;

public class InspectorWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public InspectorWidgetConfigurationActivity() {
        super(4);
        ConfigFlags defaultConfigurationState = new ConfigFlags();
        defaultConfigurationState.showIcon = true;
        defaultConfigurationState.showBackground = true;
        setConfigurationState(defaultConfigurationState);
    }
}
