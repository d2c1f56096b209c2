/*
 * Owns a location selector tagged "notification" and a moment model built on it for the ongoing
 * notification, plus a Moment that is assigned from the model's clock at construction. Weather is
 * enabled for the location, the current weather keeps itself updated, and model validation is
 * paused. dispose stops the model and releases the selector, after which both getters return null.
 */
package yo.notification.ongoing;

import rs.core.time.Moment;
import yo.core.location.LocationSelector;
import yo.core.location.moment.MomentModel;
import yo.host.HostApp;

public class MomentModelHolder {
    private MomentModel moment;
    private LocationSelector location;
    private Moment clock = new Moment();

    MomentModelHolder() {
        location = new LocationSelector(HostApp.INSTANCE.getModel().getLocationManager(), "notification");
        location.weatherLocation.setEnabled(true);
        // The current weather updates itself (setSuspended(true) sets its updater running).
        location.weatherLocation.getCurrent().setSuspended(true);
        moment = new MomentModel(location, "Notification moment model");
        moment.pauseValidation();
        clock.assign(moment.getClock());
    }

    /**
     * Call at most once: a second call would dereference the nulled model.
     */
    public void dispose() {
        moment.stop();
        moment = null;
        location.dispose();
        location = null;
    }

    public LocationSelector getLocation() {
        return location;
    }

    public MomentModel getMoment() {
        return moment;
    }

    Moment getClock() {
        return clock;
    }
}
