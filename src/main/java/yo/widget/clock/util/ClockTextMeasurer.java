/*
 * Measures how wide a TextClock would draw for a given format, time zone and text size. Callers
 * set those three values first, then call measureWidth, which applies them to one reused view that
 * is never attached to a window and measures it.
 */
package yo.widget.clock.util;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextClock;

public final class ClockTextMeasurer {
  private final TextClock clockView;
  private String format;
  private int textSize;
  private String timeZone;

  public ClockTextMeasurer(Context context) {
    this.clockView = new TextClock(context);
    // -2 is WRAP_CONTENT in both directions, so the measured size follows the text.
    this.clockView.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
  }

  public final int measureWidth() {
    TextClock clock = this.clockView;
    clock.setFormat12Hour(this.format);
    clock.setFormat24Hour(this.format);
    clock.setTimeZone(this.timeZone);
    // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so textSize is read as pixels.
    clock.setTextSize(0, this.textSize);
    // Zero specs are MeasureSpec.UNSPECIFIED, letting the view take its natural width.
    clock.measure(0, 0);
    return clock.getMeasuredWidth();
  }

  public final void setFormat(String format) {
    this.format = format;
  }

  public final void setTextSize(int textSize) {
    this.textSize = textSize;
  }

  public final void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }
}
