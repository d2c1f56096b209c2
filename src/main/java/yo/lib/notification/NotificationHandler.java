/*
 * Abstract handler whose subclasses display a notification via show.
 */
package yo.lib.notification;

public abstract class NotificationHandler {
    public abstract void show();
}
