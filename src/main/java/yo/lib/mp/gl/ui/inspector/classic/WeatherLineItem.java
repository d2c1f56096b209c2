/*
 * Base for inspector lines with a single text field. refresh() asks the subclass's describe() for
 * text, shows or hides the field by whether it got one, then applies the inspector's text color
 * and alpha again.
 */
package yo.lib.mp.gl.ui.inspector.classic;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.font.TextField;
import rs.lib.mp.pixi.font.TextFieldFactory;

/**
 * An inspector line of one text that describe() makes from the moment's weather; a null text hides
 * the line.
 */
public abstract class WeatherLineItem extends InspectorItem {
	/**
	 * Built on first use, so the inspector and its font style must be reachable by then; the
	 * alignment is set once here.
	 */
	private final Lazy textField = LazyKt.lazy(() -> {
		TextField field = TextFieldFactory.INSTANCE.create(getInspector().getTextFontStyle());
		field.alignment = 0;
		return field;
	});

	private TextField getTextField() {
		return (TextField) textField.getValue();
	}

	protected abstract String describe();

	@Override
	public void build() {
	}

	@Override
	public void release() {
	}

	@Override
	public DisplayObject getView() {
		return getTextField();
	}

	@Override
	public void updateColors() {
		getTextField().setMultColor(getInspector().getTextColor());
		getTextField().setAlpha(getInspector().getTextAlpha());
	}

	@Override
	public void refresh() {
		String text = describe();
		getTextField().setVisible(text != null);
		// A null text keeps the old text in the field, only hidden.
		if (text != null) getTextField().setText(text);
		updateColors();
	}
}
