/*
 * Declares a single yes-or-no test applied to a string.
 */
package yo.skyeraser.viewmodel;

public interface StringPredicate {
    boolean accepts(String str);
}
