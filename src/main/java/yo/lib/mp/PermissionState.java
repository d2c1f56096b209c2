/*
 * Abstract permission status that exposes only whether it is granted.
 */
package yo.lib.mp;

public abstract class PermissionState {

    public abstract boolean isGranted();
}
