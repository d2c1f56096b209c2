package yo.notification.ongoing;

/**
 * Abstract and empty, so it holds no shared state or behavior.
 */
public abstract class OngoingNotificationBase {
}
