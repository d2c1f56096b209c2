/*
 * Wraps a public, mutable long timestamp; toString formats it with TimeUtil.formatDateTime.
 */
package yo.widget.forecast.view;

import rs.core.time.TimeUtil;

public class DateValue {
	public long timestamp;

	public DateValue(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return TimeUtil.formatDateTime(timestamp);
	}
}
