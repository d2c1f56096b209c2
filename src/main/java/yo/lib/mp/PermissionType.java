/*
 * The two permission kinds, storage and location, each carrying a lowercase string value.
 */
package yo.lib.mp;

public enum PermissionType {
    STORAGE("storage"),
    LOCATION("location");

    private final String value;

    PermissionType(String value) {
        this.value = value;
    }
}
