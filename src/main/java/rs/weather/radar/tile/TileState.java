package rs.weather.radar.tile;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TileState {

    /**
     * The tile was never loaded nor requested.
     */
    DEFAULT,

    /**
     * The tile is being loaded.
     */
    LOADING,

    ERROR,

    LOADED_LOW_RES,

    LOADED_HIGH_RES;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());


    /**
     * Whether the tile is loaded, regardless of resolution.
     */
    public final boolean isLoaded() {
        // Both resolutions count as loaded; DEFAULT, LOADING and ERROR do not.
        return this == LOADED_LOW_RES || this == LOADED_HIGH_RES;
    }

    public final boolean isError() {
        // Only ERROR counts as an error; LOADING is neither loaded nor an error.
        return this == ERROR;
    }
}
