/*
 * Builds an ad request, optionally carrying a location fix, and can be reset.
 */
package rs.lib.mp.ad;

import rs.core.location.LocationFix;

public interface AdConfigBuilder {
    AdRequest2 build();

    void reset();

    void setLocation(LocationFix locationFix);
}
