/*
 * Declares an abstract class with no fields or methods.
 */
package yo.skyeraser.ui.fragment;

public abstract class EmptyFragmentBase {
}
