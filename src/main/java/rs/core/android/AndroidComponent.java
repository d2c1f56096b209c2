/*
 * An empty abstract base type with no members of its own.
 */
package rs.core.android;

public abstract class AndroidComponent {
}
