/*
 * Two static integer identifiers, one for the accent color and one for the text color.
 */
package yo.ui.settings;

public abstract class SettingsColorIds {
    public static int accentColor = 2131623964;
    public static int textColor = 2131624468;
}
