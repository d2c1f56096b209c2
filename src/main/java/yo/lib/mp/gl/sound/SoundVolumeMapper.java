/*
 * Converts a decibel level to a float volume through two linear segments that meet at 0 dB; NaN
 * input or levels above 10 give NaN.
 */
package yo.lib.mp.gl.sound;

import rs.core.MathUtil;

public final class SoundVolumeMapper {
	public static final SoundVolumeMapper instance = new SoundVolumeMapper();

	private SoundVolumeMapper() {
	}

	public final float toVolume(double dB) {
		if (Double.isNaN(dB)) {
			return Float.NaN;
		}
		if (dB > 10) return Float.NaN;
		if (dB > 0) {
			return MathUtil.interpolate((float)dB, 10f, 0f, 0f, 1f);
		}
		return MathUtil.interpolate((float)dB, 0f, -10f, 1f, 0f);
	}
}
