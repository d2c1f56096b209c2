/*
 * Declares an empty abstract class with no fields or methods.
 */
package yo.widget.forecast.view;

public abstract class CellBase {
}
