/*
 * Abstract permission service: checks or requests a PermissionType, and supplies a checker for
 * request result codes.
 */
package yo.lib.mp;

public abstract class PermissionManager {

    public abstract boolean isGranted(PermissionType type);

    public abstract boolean requestPermission(PermissionType type);

    public abstract PermissionResultChecker getResultChecker();
}
