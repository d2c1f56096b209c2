package yo.widget.small;

import yo.widget.ConfigFlags;
import yo.widget.WidgetConfigurationActivity;

public class MiniWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public MiniWidgetConfigurationActivity() {
		super(1);
		// Passes the same value as MiniWidgetProvider, and the background starts visible.
		ConfigFlags configState = new ConfigFlags();
		configState.showBackground = true;
		setConfigurationState(configState);
	}
}
