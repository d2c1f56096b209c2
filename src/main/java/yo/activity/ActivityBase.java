/*
 * Abstract base class in this package with no members of its own.
 */
package yo.activity;

public abstract class ActivityBase {
}
