/*
 * An abstract base type that declares no members.
 */
package yo.tv;

public abstract class TvBase {
}
