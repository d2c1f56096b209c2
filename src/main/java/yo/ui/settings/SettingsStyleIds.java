/*
 * Holds one static integer identifier, which the units settings fragment passes to its base
 * constructor.
 */
package yo.ui.settings;

public abstract class SettingsStyleIds {
    public static int unitsStyle = 2132279317;
}
