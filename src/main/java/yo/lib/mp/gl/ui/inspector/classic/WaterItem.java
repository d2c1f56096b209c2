package yo.lib.mp.gl.ui.inspector.classic;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.core.locale.LocalizedStrings;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.font.TextField;
import rs.lib.mp.pixi.font.TextFieldFactory;

import yo.core.weather.CurrentWeather;
import yo.core.weather.WeatherText;
import obralio.FloatDataEntity;

/**
 * Inspector line for water temperature.
 */
public final class WaterItem extends InspectorItem {
	public WaterItem() {
		// Deferred so the inspector's font style is read on first access.
		this.textField = LazyKt.lazy(() -> createTextField(this));
	}

	private final Lazy textField;

	private final TextField getTextField() {
		return (TextField) this.textField.getValue();
	}

	private static final TextField createTextField(WaterItem item) {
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
		FloatDataEntity water = weather.getWater().getTemperature();
		// Both weather and a set water temperature are required. If either is missing, the line is
		// hidden and its last text kept.
		boolean hasWater = weather.getHasWeather() && !water.isUnset();
		if (hasWater) {
			// The translated "Water" label, a space, then the formatted temperature value.
			String waterLevelStr = LocalizedStrings.translate("Water") + " " + WeatherText.formatTemperatureValue(weather, water, false, false);
			this.getTextField().setText(waterLevelStr);
		}

		// Visibility is applied after the text, from the same flag.
		this.getTextField().setVisible(hasWater);
		this.applyTextStyle();
	}
}
