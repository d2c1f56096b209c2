/*
 * Inspector line that shows the UV index for the inspector's current weather. It is visible only
 * when weather is present and a UV value is provided. The text field is built lazily from the
 * inspector's text font style and gets the inspector's text color and alpha on every refresh or
 * color update.
 */
package yo.lib.mp.gl.ui.inspector.classic;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.core.locale.LocalizedStrings;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.font.TextField;
import rs.lib.mp.pixi.font.TextFieldFactory;

import yo.core.weather.CurrentWeather;

public final class UvIndexItem extends InspectorItem {
	public UvIndexItem() {
		// The inspector's font style is read on the first getTextField call, not here.
		this.textField = LazyKt.lazy(() -> createTextField(this));
	}

	private final Lazy textField;

	private final TextField getTextField() {
		return (TextField) this.textField.getValue();
	}

	private static final TextField createTextField(UvIndexItem item) {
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
		boolean hasWeather = weather.hasWeather && weather.uvIndex.isProvided();
		this.getTextField().setVisible(hasWeather);
		if (hasWeather) {
			int uvIndex = weather.uvIndex.getValue();
			// Label and value are joined with a space; a UV value of 7 gives the translated "UV
			// index" label followed by " 7".
			String uvIndexStr = LocalizedStrings.translate("UV index") + " " + uvIndex;
			this.getTextField().setText(uvIndexStr);
		}

		this.applyTextStyle();
	}
}
