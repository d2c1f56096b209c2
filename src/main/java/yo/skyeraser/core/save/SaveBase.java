/*
 * Declares an empty abstract base type for the save package.
 */
package yo.skyeraser.core.save;

public abstract class SaveBase {
}
