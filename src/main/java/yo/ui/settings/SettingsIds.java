/*
 * Static integer identifiers for a preference row's icon, layout, summary and title.
 */
package yo.ui.settings;

public abstract class SettingsIds {
    public static int prefIcon = 2131428850;
    public static int prefLayout = 2131428986;
    public static int prefSummary = 2131427681;
    public static int prefTitle = 2131427348;
}
