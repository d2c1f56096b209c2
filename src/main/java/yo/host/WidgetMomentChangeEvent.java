/*
 * Carries a widget id and a Moment in an event whose type string is "wigetMomentChange".
 */
package yo.host;

import rs.core.event.Event;
import rs.core.time.Moment;

public class WidgetMomentChangeEvent extends Event {
    public String widgetId;
    public Moment moment;

    public WidgetMomentChangeEvent(String widgetId, Moment m) {
        // Any code that matches events by type has to use this exact string, spelling included.
        super("wigetMomentChange");
        this.widgetId = widgetId;
        this.moment = m;
    }
}
