/*
 * Inspector line that holds a transparent button whose label names the current location's weather
 * provider. The button is configured once in the constructor and gets its font in build. On each
 * refresh it is relabeled and laid out again.
 */
package yo.lib.mp.gl.ui.inspector.classic;

import rs.core.CoreConfig;
import rs.lib.mp.gl.ui.ButtonWidget;
import rs.lib.mp.pixi.DisplayObject;

import yo.core.weather.WeatherManager;

public final class TransparentButtonItem extends InspectorItem {
	public TransparentButtonItem() {
		float density = CoreConfig.density;
		ButtonWidget button = new ButtonWidget();
		this.button = button;
		button.setName("RsButtonTransparent");
		button.init();
		button.setHandlesMotion(true);
		button.setIconAlignment(0);
		button.setAlphaKey("alpha");
		button.setColorKey("color");
		button.setPadding(density);
		button.setMinHeight(0);
		button.setMinWidth(0);
		// Content height scales with screen density; for example, a density of 2 gives 100.
		button.contentHeight = 50 * density;
	}

	private final ButtonWidget button;

	@Override
	public void build() {
		this.button.setFontStyle(this.getInspector().getSmallFontStyle());
	}

	@Override
	public void release() {
	}

	@Override
	public DisplayObject getView() {
		return this.button;
	}

	@Override
	public void refresh() {
		String id = this.getInspector().getMomentModel().getLocation().weatherLocation.getCurrent().getProvider();
		if (id == null) {
			// A location without a provider id falls back to the name lookup for "default".
			id = "default";
		}

		String buttonText = WeatherManager.INSTANCE.getProviderName(id);
		this.button.ensureLabel().setText(buttonText);
		// Layout is invalidated and then validated at once, so the button re-measures for the new
		// label.
		this.button.invalidateLayout();
		this.button.validate();
	}
}
