/*
 * Static integer identifiers for the cancel, message, OK and title strings.
 */
package yo.ui;

public abstract class UiStringIds {
    public static int cancelString = 2131624538;
    public static int messageString = 2131624237;
    public static int okString = 2131624434;
    public static int titleString = 2131624217;
}
