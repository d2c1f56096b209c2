package yo.notification.ongoing;

/**
 * Colours shared by the ongoing notification and the widgets.
 */
public class NotificationColors {
    /**
     * The app's accent (RGB, no alpha), the blue that marks "now".
     */
    public static int accentColor = 0x117eb1;
}
