/*
 * A TextView that shows a caller-set hour and minute in a 12- or 24-hour pattern, chosen from the
 * device's time setting. Patterns come from XML attributes or the setters and fall back to the
 * DEFAULT_FORMAT constants. refreshFormat picks the pattern and updateText renders it, so every
 * format change calls them in that order.
 */
package yo.alarm.lib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import yo.alarm.lib.TimeFormats;
import yo.app.R;

public class TextTime extends TextView {
	public final static CharSequence DEFAULT_FORMAT_12H = "h:mm a";
	public final static CharSequence DEFAULT_FORMAT_24H = "H:mm";

	private CharSequence format12Hour;
	private CharSequence format24Hour;

	private CharSequence currentFormat;
	private String cachedFormat;

	private boolean attached;

	private int hour;
	private int minute;

	/**
	 * On a change the pattern is picked again before rendering, so a switch between 12- and
	 * 24-hour mode reaches the text.
	 */
	private final ContentObserver timeObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			refreshFormat();
			updateText();
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			refreshFormat();
			updateText();
		}
	};

	public TextTime(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextTime(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// In the layout editor no attributes are read and no pattern is picked, so cachedFormat
		// stays null.
		if (isInEditMode()) {
			return;
		}

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TextTime, defStyle, 0);
		try {
			format12Hour = a.getText(R.styleable.TextTime_format12Hour);
			format24Hour = a.getText(R.styleable.TextTime_format24Hour);
		} finally {
			// Recycled in finally so the TypedArray is released even if reading an attribute
			// throws.
			a.recycle();
		}

		refreshFormat();
	}

	/**
	 * A null custom pattern falls back to the default. On a 12-hour device with no format12Hour,
	 * the pattern is "h:mm a", so 19:05 shows as "7:05 PM".
	 */
	private void refreshFormat() {
		if (DateFormat.is24HourFormat(getContext())) {
			currentFormat = (format24Hour == null) ? DEFAULT_FORMAT_24H : format24Hour;
		} else {
			currentFormat = (format12Hour == null) ? DEFAULT_FORMAT_12H : format12Hour;
		}
		cachedFormat = currentFormat.toString();
	}

	private void startTicking() {
	}

	private void stopTicking() {
	}

	private void updateText() {

		// Only the hour and minute of the current time are replaced, so the date and seconds are
		// today's. For example, setTime(19, 5) with "H:mm" shows "19:05".
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);

		Date now = new Date(calendar.getTimeInMillis());
		SimpleDateFormat formater = cachedFormat != null ? new SimpleDateFormat(cachedFormat) :
				DateFormat.is24HourFormat(getContext()) ? new SimpleDateFormat(DEFAULT_FORMAT_24H.toString()) :
				new SimpleDateFormat(DEFAULT_FORMAT_12H.toString());

		setText(formater.format(now));

		if (cachedFormat != null) {
			setContentDescription(DateFormat.format(cachedFormat, calendar));
		} else {
			setContentDescription(DateFormat.format(currentFormat, calendar));
		}
	}

	public void setTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;

		updateText();
	}

	public CharSequence getFormat12Hour() {
		return format12Hour;
	}

	public CharSequence getFormat24Hour() {
		return format24Hour;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The flag stops a repeated attach from rendering again until a detach clears it.
		if (!attached) {
			attached = true;

			startTicking();

			updateText();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (attached) {
			stopTicking();

			attached = false;
		}
	}

	/**
	 * Only the 12-hour pattern depends on fmt. Each setter refreshes and renders, so the text is
	 * rendered twice.
	 */
	public void setFormat(int fmt) {
		setFormat12Hour(TimeFormats.get12HourFormat(fmt));
		setFormat24Hour(TimeFormats.get24HourFormat());
	}

	public void setFormat12Hour(CharSequence format) {
		format12Hour = format;

		refreshFormat();
		updateText();
	}

	public void setFormat24Hour(CharSequence format) {
		format24Hour = format;

		refreshFormat();
		updateText();
	}
}
