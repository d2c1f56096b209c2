package yo.lib.mp.gl.ui.inspector.classic;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.font.TextField;
import rs.lib.mp.pixi.font.TextFieldFactory;

import yo.core.weather.CurrentWeather;
import yo.core.weather.WeatherText;

/**
 * Inspector line for wind.
 */
public final class WindItem extends InspectorItem {
	public WindItem() {
		// Deferred so the inspector's font style is read on first access.
		this.textField = LazyKt.lazy(() -> createTextField(this));
	}

	private final Lazy textField;

	private final TextField getTextField() {
		return (TextField) this.textField.getValue();
	}

	private static final TextField createTextField(WindItem item) {
		TextField textField = TextFieldFactory.INSTANCE.create(item.getInspector().getTextFontStyle());
		textField.alignment = 0;
		return textField;
	}

	private final void applyTextStyle() {
		this.getTextField().setMultColor(this.getInspector().getTextColor());
		this.getTextField().setAlpha(this.getInspector().getTextAlpha());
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
		// Without weather, the text is not touched and the field is hidden below.
		if (hasWeather) {
			String windText = WeatherText.describeWind(weather);
			// A null wind text while weather is present is treated as a broken state and throws
			// rather than clearing the line.
			if (windText == null) {
				throw new IllegalStateException("Required value was null.");
			}

			this.getTextField().setText(windText);
		}

		// Visibility follows the weather flag after the text is set.
		this.getTextField().setVisible(hasWeather);
		this.applyTextStyle();
	}
}
