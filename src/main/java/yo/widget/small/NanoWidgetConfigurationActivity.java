package yo.widget.small;

import yo.widget.ConfigFlags;
import yo.widget.WidgetConfigurationActivity;

public class NanoWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public NanoWidgetConfigurationActivity() {
        // Passes the same value as NanoWidgetProvider, and the background starts visible.
        super(2);
        ConfigFlags configState = new ConfigFlags();
        configState.showBackground = true;
        setConfigurationState(configState);
    }
}
