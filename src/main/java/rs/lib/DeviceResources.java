/*
 * Holds two int values that DeviceProfile.init passes to Resources.getBoolean for its television
 * and small-screen flags.
 */
package rs.lib;

public abstract class DeviceResources {
    public static int smallScreenResId = 2131034122;
    public static int televisionResId = 2131034123;

}
