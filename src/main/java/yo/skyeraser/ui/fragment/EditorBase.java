/*
 * Declares an empty abstract class with no members or behavior.
 */
package yo.skyeraser.ui.fragment;

public abstract class EditorBase {
}
