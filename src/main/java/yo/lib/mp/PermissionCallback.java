/*
 * Abstract callback that receives the int result array of a permission request.
 */
package yo.lib.mp;

public abstract class PermissionCallback {

    public abstract void onResult(int[] result);
}
