package yo.lib.mp.gl.ui.inspector.classic;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.font.TextField;
import rs.lib.mp.pixi.font.TextFieldFactory;

import yo.core.weather.WeatherText;

/**
 * Inspector line for the conditions text, in the inspector's text font style. Unlike the other
 * lines, it keeps its default alignment and never hides itself.
 */
public final class ConditionsItem extends InspectorItem {
	public ConditionsItem() {
		// Deferred so the inspector's text font style is read on first access.
		this.textField = LazyKt.lazy(() -> createTextField(this));
	}

	private final Lazy textField;

	private final TextField getTextField() {
		return (TextField) this.textField.getValue();
	}

	private static final TextField createTextField(ConditionsItem item) {
		return TextFieldFactory.INSTANCE.create(item.getInspector().getTextFontStyle());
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
		// Text is replaced on every refresh whether or not weather is present.
		String who = WeatherText.describeWeather(this.getInspector().getMomentModel().getWeather());
		this.getTextField().setText(who);
		this.applyTextStyle();
	}
}
