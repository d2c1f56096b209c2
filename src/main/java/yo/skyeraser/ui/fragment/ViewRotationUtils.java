/*
 * Reads the default view's rotation from a landscape's manifest and returns it narrowed to an int
 * by a cast.
 */
package yo.skyeraser.ui.fragment;

import yo.lib.mp.model.landscape.LandscapeInfo;

public abstract class ViewRotationUtils {

	public static final int getDefaultViewRotation(LandscapeInfo info) {
		return readDefaultViewRotation(info);
	}

	private static final int readDefaultViewRotation(LandscapeInfo info) {
		return (int) info.getManifest().getDefaultView().getManifest().getRotation();
	}
}
