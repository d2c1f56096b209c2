/*
 * Supplies AuthenticationData each time getAuthentication() is called.
 */
package rs.weather.radar.foreca;

import yo.lib.mp.model.radar.AuthenticationData;

public interface ForecaAuthSource {
    AuthenticationData getAuthentication();
}
