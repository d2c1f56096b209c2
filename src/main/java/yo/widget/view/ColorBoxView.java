/*
 * Draws a rectangle filling the whole view in a settable color, with a 1 dp frame that defaults to
 * black. The rectangle tracks the view size through onSizeChanged.
 */
package yo.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import rs.lib.android.util.DimenUtil;

public class ColorBoxView extends View {
	private Rect bounds;
	private Paint fillPaint;
	private Paint strokePaint;

	public ColorBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaints();
	}

	private void initPaints() {
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Color.BLACK);
		p.setStrokeWidth(DimenUtil.dpToPxRounded(getContext(), 1));
		strokePaint = p;

		p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.WHITE);
		fillPaint = p;

		// The rectangle stays empty until the first size change, so nothing is visible before
		// layout.
		bounds = new Rect(0, 0, 0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Fill first, then stroke, so the frame stays on top; the stroke is centered on the edges,
		// so half of it is clipped.
		canvas.drawRect(bounds, fillPaint);
		canvas.drawRect(bounds, strokePaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		bounds = new Rect(0, 0, w, h);
	}

	public void setColor(int color) {
		fillPaint.setColor(color);
		invalidate();
	}

	public void setFrameColor(int color) {
		// Unlike setColor, this requests no redraw, so the new frame color shows at the next draw.
		strokePaint.setColor(color);
	}
}
