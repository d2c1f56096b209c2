package rs.lib.mp.gl.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import kotlin.Unit;
import rs.core.event.FunctionSignal;
import rs.core.thread.ScheduledAction;
import rs.lib.mp.pixi.PixiStage;

/**
 * The UI state of one stage: its scale, focus, control style, the named colors and alphas that
 * controls take their look from, and the controls waiting to be laid out, which are validated
 * together in one scheduled action on the stage thread. Declared in Java so that callers may use
 * its accessors as properties or as methods.
 */
public class UiManager {
    private final PixiStage stage;
    private final FocusManager focusManager = new FocusManager(this);
    private float scale = 1f;
    private ControlStyle controlStyle;
    private final LinkedHashSet<UiControl> invalidControls = new LinkedHashSet<>();
    private ScheduledAction validation;
    private final HashMap<String, Number> resources = new HashMap<>();
    /** Fires when the named colors and alphas change. */
    public final FunctionSignal<Object> onChange = new FunctionSignal<>(false);

    /** 0xffffffff, the color of a name that has none. */
    public static final int NO_COLOR = 0xffffffff;

    public UiManager(PixiStage stage) {
        this.stage = stage;
    }

    public PixiStage getStage() {
        return stage;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** The control style, which callers name the ui theme. */
    public ControlStyle getTheme() {
        return controlStyle;
    }

    public FocusManager getFocusManager() {
        return focusManager;
    }

    public ControlStyle getControlStyle() {
        return controlStyle;
    }

    /** The control style, under the name the wallpaper's views use. */
    public ControlStyle getStyles() {
        return getControlStyle();
    }

    public void setControlStyle(ControlStyle controlStyle) {
        this.controlStyle = controlStyle;
        if (controlStyle != null) controlStyle.setUi(this);
    }

    /** Replaces the named colors (Integer 0xRRGGBB) and alphas (Float). */
    public void setResources(Map<String, ? extends Number> values) {
        resources.clear();
        resources.putAll(values);
        onChange.fire(null);
    }

    /** NO_COLOR when the name has no color. */
    public int getColor(String key) {
        Number value = key == null ? null : resources.get(key);
        return value == null ? NO_COLOR : value.intValue();
    }

    /** NaN when the name has no alpha. */
    public float getAlpha(String key) {
        Number value = key == null ? null : resources.get(key);
        return value == null ? Float.NaN : value.floatValue();
    }

    /** The named colors and alphas now set: the ui's color scheme. */
    public Map<String, Number> getScheme() {
        return java.util.Collections.unmodifiableMap(resources);
    }

    /** The scheme's color (Integer) or alpha (Float) of that name; null when it has none. */
    public Number getSchemeValue(String key) {
        return resources.get(key);
    }

    public void addInvalidControl(UiControl control) {
        invalidControls.add(control);
        if (validation == null) {
            validation = new ScheduledAction(() -> {
                validateControls();
                return Unit.INSTANCE;
            }, "UiManager.validateControls()");
        }
        validation.schedule();
    }

    /**
     * Controls invalidated while others validate are laid out in the same run, up to ten passes;
     * the rest wait for the next run.
     */
    private void validateControls() {
        for (int pass = 0; pass < 10 && !invalidControls.isEmpty(); pass++) {
            ArrayList<UiControl> controls = new ArrayList<>(invalidControls);
            invalidControls.clear();
            for (UiControl control : controls) {
                if (!control.isDisposed() && control.isOnStage()) control.validate();
            }
        }
        if (!invalidControls.isEmpty()) validation.schedule();
    }

    public void dispose() {
        if (validation != null) validation.cancel();
        validation = null;
        invalidControls.clear();
        focusManager.clearFocusables();
    }
}
