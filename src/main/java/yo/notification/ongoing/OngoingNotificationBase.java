package yo.notification.ongoing;

/**
 * Empty abstract base; it declares no members yet for subclasses.
 */
public abstract class OngoingNotificationBase {
}
