package rs.weather.radar.tile;

/**
 * The radar layers: each is read from the capabilities under its image data key and asked from
 * the tile gateway by its layer id. The keys and ids are this app's own numbering.
 */
public enum RadarApi {
    NWS_RADAR("nws_radar", 0),

    FORECA_EU_RADAR("foreca_eu_radar", 1),

    FORECA_NA_RADAR("foreca_na_radar", 2),

    FORECA_AUSTRALIA_RADAR("foreca_australia_radar", 3),

    FORECA_EASTERN_ASIA_RADAR("foreca_eastern_asia_radar", 4),

    FORECA_PRECIP_FORECAST("foreca_precip_forecast", 5),

    FORECA_PRECIP_FORECAST_15MIN("foreca_precip_forecast_15min", 6);

    private final String imageDataKey;
    private final int layerId;

    RadarApi(String imageDataKey, int layerId) {
        this.imageDataKey = imageDataKey;
        this.layerId = layerId;
    }

    public final String getImageDataKey() {
        return imageDataKey;
    }

    public final String getId() {
        return imageDataKey;
    }

    public final int getLayerId() {
        return layerId;
    }

    /**
     * The layer drawn under this one; each layer is its own.
     */
    public final RadarApi getBaseLayer() {
        return this;
    }
}
