package yo.notification.ongoing;

/**
 * Empty abstract base; it declares no members yet for subclasses.
 * Abstract and empty, so it holds no shared state or behavior.
 */
public abstract class OngoingNotificationBase {
}
