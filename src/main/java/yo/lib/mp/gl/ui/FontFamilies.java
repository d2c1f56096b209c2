/*
 * Singleton that supplies the font family names for light and default text; both are fixed
 * strings.
 */
package yo.lib.mp.gl.ui;

public final class FontFamilies {
	public static final FontFamilies instance = new FontFamilies();

	private FontFamilies() {
	}

	public final String getLightFamily() {
		return "sans-serif-light";
	}

	public final String getDefaultFamily() {
		return defaultFamily;
	}

	private static final String defaultFamily = "sans-serif";

}
