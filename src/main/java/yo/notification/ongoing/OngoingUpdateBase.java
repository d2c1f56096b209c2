/*
 * Declares an abstract class with no members, so it adds nothing to subclasses.
 */
package yo.notification.ongoing;

public abstract class OngoingUpdateBase {
}
