package yo.lib.mp.gl.ui.inspector.classic;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.font.TextField;
import rs.lib.mp.pixi.font.TextFieldFactory;

import yo.core.weather.CurrentWeather;
import yo.core.weather.WeatherText;

/**
 * Inspector line showing snowfall for the current weather.
 */
public final class SnowfallItem extends InspectorItem {
	public SnowfallItem() {
		// Deferred so the inspector's text font style is read on first access, not at
		// construction.
		this.textField = LazyKt.lazy(() -> createTextField(this));
	}

	private final Lazy textField;

	private final TextField getTextField() {
		return (TextField) this.textField.getValue();
	}

	private static final TextField createTextField(SnowfallItem item) {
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
		// The text is updated only while weather is present; otherwise the previous text is kept
		// and hidden below.
		if (hasWeather) {
			String text = WeatherText.formatSnowfall(weather);
			this.getTextField().setText(text);
		}

		// Visibility follows the same flag after the text is set.
		this.getTextField().setVisible(hasWeather);
		// Colors are reapplied on every refresh.
		this.applyTextStyle();
	}
}
