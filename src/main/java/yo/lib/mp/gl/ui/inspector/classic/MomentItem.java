/*
 * Inspector line that shows the day-length text for the inspector's current moment model. The text
 * field is built lazily from the inspector's text font style. Every refresh or color update
 * reapplies the inspector's text color and alpha.
 */
package yo.lib.mp.gl.ui.inspector.classic;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.font.TextField;
import rs.lib.mp.pixi.font.TextFieldFactory;

import yo.core.location.moment.MomentLabels;

public final class MomentItem extends InspectorItem {
	public MomentItem() {
		// The lambda runs on the first getTextField call, so the inspector is read then and not
		// during construction.
		this.textField = LazyKt.lazy(() -> createTextField(this));
	}

	private final Lazy textField;

	private final TextField getTextField() {
		return (TextField) this.textField.getValue();
	}

	private static final TextField createTextField(MomentItem item) {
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
		String dayLengthText = MomentLabels.getDayLengthText(this.getInspector().getMomentModel());
		this.getTextField().setText(dayLengthText);
		// Style is reapplied after each text change, and this line never hides itself.
		this.applyTextStyle();
	}
}
