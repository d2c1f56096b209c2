/*
 * Maps value -1 to 10 and 0 to 11, and returns any other value unchanged.
 */
package yo.host.ui.landscape.util;

public abstract class LandscapeUtil {
	public static final int mapOrientation(int value){
		switch(value){
			case -1:
				return 10;
			case 0:
				return 11;
			default:
				return value;
		}
	}
}
