package yo.lib.mp.gl.ui.inspector.classic;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.font.TextField;
import rs.lib.mp.pixi.font.TextFieldFactory;

import yo.core.weather.CurrentWeather;
import yo.core.weather.WeatherText;

/**
 * Inspector line showing precipitation for the current weather.
 */
public final class PrecipitationItem extends InspectorItem {
	public PrecipitationItem() {
		// Creation is deferred to first access, so the inspector's font style is read then rather
		// than during construction.
		this.textField = LazyKt.lazy(() -> createTextField(this));
	}

	private final Lazy textField;

	private final TextField getTextField() {
		return (TextField) this.textField.getValue();
	}

	private static final TextField createTextField(PrecipitationItem item) {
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
		// Visibility is set before the text here. Without weather, the old text stays in place but
		// hidden.
		CurrentWeather weather = this.getInspector().getMomentModel().getWeather();
		boolean hasWeather = weather.getHasWeather();
		this.getTextField().setVisible(hasWeather);
		if (hasWeather) {
			String text = WeatherText.formatPrecipitation(weather);
			this.getTextField().setText(text);
		}

		// Colors are reapplied on every refresh as well as in updateColors.
		this.applyTextStyle();
	}
}
