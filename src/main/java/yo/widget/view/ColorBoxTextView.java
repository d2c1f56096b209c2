/*
 * Compound view that shows a colored square next to a text label, built from an inflated layout.
 * Callers set the color and the text.
 */
package yo.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import yo.app.R;

public class ColorBoxTextView extends LinearLayout {
	private ColorBoxView boxView;
	private TextView textView;

	public ColorBoxTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		setOrientation(HORIZONTAL);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the inflated children part of the horizontal row, so the
		// findViewById lookups below find them.
		inflater.inflate(R.layout.color_text_view, this, true);

		boxView = (ColorBoxView)findViewById(R.id.color_box);
		textView = (TextView)findViewById(R.id.text_view);
	}

	public void setBoxColor(int color) {
		boxView.setColor(color);
	}

	public void setText(String text) {
		textView.setText(text);
	}

}
