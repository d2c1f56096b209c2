/*
 * A vertical layout box that shows the current location's id in a text field. When the location
 * changes, a listener updates the text, styles it, invalidates the layout and restarts
 * refreshTimer. When that timer ticks, the field is hidden. doDispose removes both listeners and
 * stops the timer.
 */
package yo.wallpaper.gl;

import rs.core.android.AndroidAssertKt;
import rs.core.event.Event;
import rs.core.event.ObjectEventListener;
import rs.core.time.RsTimer;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.font.TextField;
import rs.lib.mp.pixi.font.TextFieldFactory;
import rs.lib.mp.ui.LayoutBox;
import rs.lib.mp.ui.layout.VerticalLayout;
import rs.lib.mp.ui.layout.LayoutAlgorithm;

import yo.core.location.LocationSelector;

public class YoglWeatherView extends LayoutBox {
    /**
     * Runs on each location dispatcher event. Events that arrive while the stage renderer is
     * paused are dropped, so the text is refreshed only by a later event.
     */
    private ObjectEventListener locationListener = new ObjectEventListener() {
        public void onLocationChanged(Event event) {
            LocationSelector location = YoglWeatherView.this.host.getEngine().getGlModel().getLocation();
            location.getCurrentLocationId();
            if (YoglWeatherView.this.getStage().getRenderer().isPaused()) {
                return;
            }
            if (location.getCurrentInfo() != null) {
                String newText = location.getCurrentInfo().getId();
                // Only a different id updates the text and restarts the timer. An event with the
                // same id leaves visibility and the timer alone but still invalidates the host.
                if (!AndroidAssertKt.areEqual(YoglWeatherView.this.textField.getText(), newText)) {
                    YoglWeatherView.this.textField.setText(newText);
                    YoglWeatherView.this.textField.setVisible(true);
                    YoglWeatherView.this.applyTextStyle();
                    YoglWeatherView.this.invalidateLayout();
                    // Cancelling before starting makes a quick second change restart the countdown
                    // instead of leaving the earlier one running.
                    YoglWeatherView.this.refreshTimer.cancel();
                    YoglWeatherView.this.refreshTimer.start();
                }
                YoglWeatherView.this.host.invalidate();
                return;
            }
            // A selector with no current info is treated as an error; the message carries both the
            // current id and the source id.
            throw new RuntimeException("locataion.getInfo() is null, id=" + location.getCurrentLocationId() + ", resolvedId=" + location.getSourceId());
        }

        @Override
        public void onEvent(Object o) {
            onLocationChanged((Event) o);
        }
    };
    private WallpaperViewBase host;
    private RsTimer refreshTimer;
    /**
     * Hides the field but keeps its text. If the same id arrives again, the comparison above finds
     * no change and the field stays hidden.
     */
    private final ObjectEventListener timerListener = new ObjectEventListener() {
        public void onTimerTick(RsTimer event) {
            YoglWeatherView.this.textField.setVisible(false);
        }

        @Override
        public void onEvent(Object o) {
            onTimerTick((RsTimer) o);
        }
    };
    public TextField textField;

    public YoglWeatherView(WallpaperViewBase controller) {
        super(createLayout());
        this.host = controller;
        // The font comes from the controller's stage styles, so the controller must already have a
        // stage when this view is built.
        this.textField = TextFieldFactory.INSTANCE.createTextField(controller.getStage().getUiManager().getStyles().getFont());
        this.textField.setText("");
        addChild(this.textField);
        // The timer's tick listener is attached at construction, and the timer is started only
        // from the location listener.
        this.refreshTimer = new RsTimer(2000, 1);
        this.refreshTimer.getTickEvent().addListener(this.timerListener);
        // Registered last, after textField and refreshTimer exist, because the location listener
        // uses both.
        this.host.getEngine().getGlModel().getLocation().dispatcher.addListener(this.locationListener);
    }

    private static LayoutAlgorithm createLayout() {
        return new VerticalLayout();
    }

    private void applyTextStyle() {
        // Does nothing while the view has no stage; otherwise color and alpha are read from the
        // stage UI under the keys "color" and "alpha".
        if (getStage() != null) {
            UiManager manager = getStage().getUi();
            int color = manager.getColor("color");
            float alpha = manager.getAlpha("alpha");
            this.textField.setColor(color);
            this.textField.setAlpha(alpha);
        }
    }

    @Override
    protected void doDispose() {
        // The location listener is removed first because it calls refreshTimer, which is set to
        // null below.
        this.host.getEngine().getGlModel().getLocation().dispatcher.removeListener(this.locationListener);
        this.refreshTimer.getTickEvent().removeListener(this.timerListener);
        this.refreshTimer.stop();
        this.refreshTimer = null;
    }
}
