/*
 * Supplies the rain notification's id, fixed at 9 by a static initializer.
 */
package yo.notification.rain;

public abstract class RainNotificationConfig {
  private static final int notificationId;
  static {
    notificationId = 9;
  }

  public static final int getNotificationId() {
    return notificationId;
  }
}
