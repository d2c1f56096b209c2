/*
 * A permission manager that reports every permission as granted, never starts a request (returns
 * false) and accepts any result array.
 */
package yo.lib.mp

class GrantingPermissionPolicy : PermissionManager() {
    override fun isGranted(permission: PermissionType): Boolean = true

    override fun requestPermission(permission: PermissionType): Boolean = false

    override fun getResultChecker(): PermissionResultChecker = AllowAllArrayPolicy()

    class AllowAllArrayPolicy : PermissionResultChecker() {
        override fun checkResults(results: IntArray): Boolean = true
    }
}
