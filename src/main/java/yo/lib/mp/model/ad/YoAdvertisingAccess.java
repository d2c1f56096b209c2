/*
 * Singleton holding two process-wide ad provider slots, the current one and the primary one, both
 * kept in static fields and null until set.
 */
package yo.lib.mp.model.ad;

import rs.lib.mp.ad.AdProvider;

public final class YoAdvertisingAccess {
    public static final YoAdvertisingAccess INSTANCE = new YoAdvertisingAccess();
    private static AdProvider advertising;
    private static AdProvider primaryAdvertising;

    private YoAdvertisingAccess() {
    }

    /**
     * Unlike the primary slot, this getter and its setter are static and reachable without
     * INSTANCE.
     */
    public static final AdProvider getAdvertising() {
        return advertising;
    }

    public static final void setAdvertising(AdProvider advertising) {
        YoAdvertisingAccess.advertising = advertising;
    }

    public final AdProvider getPrimaryAdvertising() {
        return primaryAdvertising;
    }

    public final void setPrimaryAdvertising(AdProvider advertising) {
        primaryAdvertising = advertising;
    }
}
