/*
 * Owns a location selector named "wallpaper" and a moment model built on it, with weather turned
 * on for both. release stops the model and then disposes the selector.
 */
package yo.wallpaper.model;

import yo.core.location.LocationSelector;
import yo.core.location.moment.MomentModel;
import yo.host.HostApp;

public final class WallpaperMomentModel {
    private LocationSelector location;
    private MomentModel momentModel;

    public WallpaperMomentModel() {
        // The selector draws on the host app's location manager.
        LocationSelector locationSelector = new LocationSelector(HostApp.INSTANCE.getModel().getLocationManager(), "wallpaper");
        locationSelector.weatherLocation.setEnabled(true);
        this.location = locationSelector;
        MomentModel model = new MomentModel(locationSelector, "Wallpaper moment model");
        model.getWeatherMoment().setEnabled(true);
        this.momentModel = model;
    }

    public final void release() {
        // The model is stopped before the selector it was built on is disposed.
        this.momentModel.stop();
        this.location.dispose();
    }

    public final LocationSelector getLocation() {
        return this.location;
    }

    public final MomentModel getMomentModel() {
        return this.momentModel;
    }
}
