package yo.lib.mp.gl.ui.inspector.classic;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.font.TextField;
import rs.lib.mp.pixi.font.TextFieldFactory;

import yo.core.weather.CurrentWeather;
import yo.core.weather.WeatherText;

/**
 * Inspector line for the current temperature.
 */
public final class TemperatureItem extends InspectorItem {
	public TemperatureItem() {
		// Deferred so the inspector's font style is read on first access.
		this.textField = LazyKt.lazy(() -> createTextField(this));
	}

	private final Lazy textField;

	private final TextField getTextField() {
		return (TextField) this.textField.getValue();
	}

	private static final TextField createTextField(TemperatureItem item) {
		TextField textField = TextFieldFactory.INSTANCE.create(item.getInspector().getTextFontStyle());
		textField.alignment = 0;
		return textField;
	}

	private final void applyTextStyle() {
		this.getTextField().setMultColor(this.getInspector().getTextColor());
		this.getTextField().setAlpha(this.getInspector().getTextAlpha());
	}

	@Override
	public void build() {
	}

	@Override
	public void release() {
	}

	@Override
	public DisplayObject getView() {
		return this.getTextField();
	}

	@Override
	public void updateColors() {
		this.applyTextStyle();
	}

	@Override
	public void refresh() {
		CurrentWeather weather = this.getInspector().getMomentModel().getWeather();
		boolean hasWeather = weather.getHasWeather();
		// Visibility is set first. Without weather, the text is left as it was but hidden.
		this.getTextField().setVisible(hasWeather);
		if (hasWeather) {
			String text = WeatherText.describeTemperature(weather, false, false);
			this.getTextField().setText(text);
		}

		// Colors are reapplied on every refresh as well as in updateColors.
		this.applyTextStyle();
	}
}
