package yo.lib.mp.gl.ui.inspector.classic;

import yo.core.location.moment.MomentLabels;

/**
 * Inspector line for the length of the day, from sunrise to sunset.
 */
public final class DayLengthItem extends WeatherLineItem {
	@Override
	protected String describe() {
		return MomentLabels.INSTANCE.getDayLengthText(getInspector().getMomentModel());
	}
}
