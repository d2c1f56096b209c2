/*
 * Permission state whose isGranted returns true unconditionally.
 */
package yo.lib.mp;

public final class GrantedPermissionState extends PermissionState {

    @Override
    public boolean isGranted() {
        return true;
    }
}
