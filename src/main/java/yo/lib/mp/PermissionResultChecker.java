/*
 * Abstract test that reduces a permission request's int result array to one pass or fail boolean.
 */
package yo.lib.mp;

public abstract class PermissionResultChecker {

    public abstract boolean checkResults(int[] results);
}
