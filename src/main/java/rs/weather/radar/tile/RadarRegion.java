package rs.weather.radar.tile;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Radar map regions.
 */
public enum RadarRegion {
    CANADA("canada"),

    UNITED_STATES("usa"),

    EU("eu"),

    /**
     * Codes do not mirror the constant names; this one is "jp".
     */
    EASTERN_ASIA("jp"),

    AUSTRALIA("au"),

    OTHER("other"),

    UNDEFINED("undefined");

    /**
     * Built from values(), so the order is the declaration order.
     */
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    /**
     * Region code, usually a short country or area code (e.g. canada, usa).
     */

    private final String code;

    RadarRegion(String s) {
        this.code = s;
    }
}
