/*
 * Builds a place suggestion URL for a query on the default server, using the current locale's
 * language code and the fixed arguments 30 and "search". Only the URL is returned, and no request
 * is made.
 */
package yo.core.location;

import rs.core.locale.LocalizedStrings;

import yo.core.server.LocationSearchUrls;
import yo.core.server.ServerConfig;

public abstract class PlaceSearch {
    private static final String performSearch(String query) {
        return LocationSearchUrls.buildSuggestionUrl(ServerConfig.getDefaultServerUrl(), query, LocalizedStrings.INSTANCE.toLanguageCode(LocalizedStrings.INSTANCE.getCurrentLocaleValue()), 30, "search");
    }

    public static final String searchPlaces(String query) {
        return performSearch(query);
    }
}
