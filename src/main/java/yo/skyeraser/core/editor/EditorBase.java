/*
 * Declares an empty abstract base type for the editor package.
 */
package yo.skyeraser.core.editor;

public abstract class EditorBase {
}
