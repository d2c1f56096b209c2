/*
 * Read-only view of an available update: its availability, version code and supported types.
 */
package rs.lib.appupdate;

public interface UpdateInfo {
    int getAvailability();

    int getVersionCode();

    boolean supportsType(int type);
}
