/*
 * Radar data providers, each with a numeric index, a tag string and flags for multiframe data and
 * required authentication; only the tag and index have getters.
 */
package rs.weather.radar.tile;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RadarSource {

    /**
     * NWS is single-frame and needs no authentication; FORECA is multiframe and requires it.
     */
    NWS_RADAR(0, false, false, "radar_nws"),

    FORECA(1, true, true, "radar_foreca");

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    private final String tag;

    private final int index;
    private final boolean multiframe;
    private final boolean authRequired;

    RadarSource(int index, boolean multiframe, boolean authRequired, String tag) {

        this.index = index;
        this.multiframe = multiframe;
        this.authRequired = authRequired;
        this.tag = tag;
    }

    public final String getTag() {
        return this.tag;
    }

    public final int getIndex() {
        return this.index;
    }

}
