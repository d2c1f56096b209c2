/*
 * Declares an abstract class with no members.
 */
package yo.host;

public abstract class HostBase {
}
