/*
 * Keeps the wallpaper redrawing on moment model changes. setRendering(true) adds a listener to the
 * model's change events and setRendering(false) removes it; each change then invalidates the
 * screen and requests a GL render. The rendering flag keeps the listener from being added or
 * removed twice.
 */
package yo.wallpaper;

import rs.core.event.Event;
import rs.core.event.ObjectEventListener;
import rs.lib.AppLog;

import yo.core.location.moment.MomentModel;

public class WallpaperUpdater {
    private ObjectEventListener momentListener = new ObjectEventListener() {
        public void onMomentModelChange(Event event) {
            AppLog.logDebugMessage("BackgroundUpdate.onMomentModelChange()");
            // The screen is marked invalid before the render request, so the requested frame
            // reflects the change.
            WallpaperUpdater.this.host.getEngine().getView().getScreen().invalidate();
            WallpaperUpdater.this.host.getEngine().getGlSurfaceView().requestRender();
        }

        @Override
        public void onEvent(Object o) {
            onMomentModelChange((Event) o);
        }
    };
    private boolean rendering = false;
    private WallpaperController host;

    public WallpaperUpdater(WallpaperController engine) {
        this.host = engine;
    }

    public void stopRendering() {
        setRendering(false);
    }

    public void setRendering(boolean rendering) {
        // A call with the current value does nothing, so the listener is added or removed at most
        // once for each switch of state.
        if (this.rendering != rendering) {
            this.rendering = rendering;
            // The model is looked up through host on each switch, so the engine must already have
            // a GL model when this runs.
            MomentModel model = this.host.getEngine().getGlModel().getMomentModel();
            if (!rendering) {
                model.changes.removeListener(this.momentListener);
            } else {
                model.changes.addListener(this.momentListener);
            }
        }
    }
}
