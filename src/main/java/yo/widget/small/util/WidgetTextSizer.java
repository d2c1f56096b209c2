/*
 * Picks a dp text size for the widget temperature so that the icon, margins and text fit a given
 * pixel width. It measures the text at the maximum size and, if the row overflows, shrinks the
 * size by the overflow plus one margin, never going below the minimum. The caller sets text and
 * maxWidth, calls fitTextSize, then reads getTextSize, which stays 0 until the first fit.
 */
package yo.widget.small.util;

import android.content.Context;

import rs.lib.RsSystemContext;
import rs.lib.android.util.DimenUtil;

import yo.app.R;
import yo.os.resources.DimenIds;
import yo.widget.clock.util.TextWidthMeasurer;

public class WidgetTextSizer {
	private Context context;
	private final TextWidthMeasurer sizer;
	public int maxWidth;
	public String text;

	private int textSize;

	public WidgetTextSizer() {
		context = RsSystemContext.requireInstance().getAppContext();
		sizer = new TextWidthMeasurer(context);
	}

	public void fitTextSize() {
		int maxSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
		// A width of zero or less means no limit, so the maximum size is used.
		if (maxWidth <= 0) {
			textSize = DimenUtil.pxToDp(context, maxSize);
			return;
		}
		int margin = context.getResources().getDimensionPixelSize(DimenIds.dimen6);
		int iconWidth = margin + context.getResources().getDimensionPixelSize(R.dimen.mini_widget_icon_size);
		sizer.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size));
		// The row is margin, icon, margin, text and margin. Say margin 6, icon 40, text 100,
		// maxWidth 140: the row is 158 wide, so the overflow is 18 and the size drops by 24,
		// clamped at the minimum.
		int textWidth = iconWidth + margin + sizer.measureWidth(text) + margin;
		if (textWidth > maxWidth) {
			int overflow = Math.abs(maxWidth - textWidth);
			int minSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_min_font_size);
			sizer.setTextSize(Math.max(sizer.getTextSize() - overflow - margin, minSize));
		}
		textSize = DimenUtil.pxToDp(context, sizer.getTextSize());
	}

	public int getTextSize() {
		return textSize;
	}
}
