package rs.lib.mp.ui;

import rs.core.event.FunctionSignal;
import rs.core.time.RsTimer;
import rs.lib.mp.gl.display.TapListener;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rect2;
import rs.lib.mp.pixi.TouchEvent;
import rs.lib.mp.pixi.font.FontStyle;
import rs.lib.mp.pixi.font.TextField;
import rs.lib.mp.pixi.font.TextFieldFactory;

/**
 * A note beside a target: the text in the skin's box, its pointer toward the target's bounds.
 * Placement puts it below (0), above (1), right of (2) or left of (3) the target; alignment
 * centres it along that side (0) or lines up its start (1) or end (2) with the target's. It opens
 * with open() or show() and closes on a tap, after durationMs (0: never), or by close() or
 * hide(); onFinish fires once it closes. Declared in Java so that callers may use its accessors
 * as properties or as methods.
 */
public class Tooltip extends UiControl {
    public static final int STATE_NEW = 0;
    public static final int STATE_OPEN = 1;
    public static final int STATE_CLOSED = 2;
    public static final int CLOSED_BY_CODE = 1;
    public static final int CLOSED_BY_TAP = 2;
    public static final int CLOSED_BY_TIMEOUT = 3;

    public final FunctionSignal<Object> stateSignal = new FunctionSignal<>();
    public final FunctionSignal<Object> onFinish = new FunctionSignal<>();

    private int state = STATE_NEW;
    private int closeReason;
    private String text;
    private long durationMs;
    private DisplayObject target;
    private Rect2 targetBounds;
    private int placement;
    private int alignment;
    private FontStyle fontStyle;
    private int highlightColor = 0xffffff;
    private TooltipSkin skin;
    private TextField label;
    private RsTimer timer;
    private final TapListener tapListener = new TapListener();

    public Tooltip() {
        setInteractive(true);
        tapListener.attach(this, new TapListener.TapHandler() {
            @Override
            public void onTap(TouchEvent e) {
                finish(CLOSED_BY_TAP);
            }
        });
    }

    @Override
    public String getStyleClass() {
        return "RsTooltip";
    }

    public int getState() {
        return state;
    }

    public int getCloseReason() {
        return closeReason;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        text = value;
        if (label != null) label.setText(value == null ? "" : value);
        invalidateLayout();
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long value) {
        durationMs = value;
    }

    public void setTimeoutMs(long value) {
        setDurationMs(value);
    }

    public DisplayObject getTarget() {
        return target;
    }

    public void setTarget(DisplayObject value) {
        target = value;
    }

    public Rect2 getTargetBounds() {
        return targetBounds;
    }

    public void setTargetBounds(Rect2 value) {
        targetBounds = value;
        invalidateLayout();
    }

    /** Places the tooltip beside [bounds] now. */
    public void layout(Rect2 bounds) {
        targetBounds = bounds;
        doLayout();
    }

    public void setPlacement(int value) {
        placement = value;
        invalidateLayout();
    }

    public void setAlignment(int value) {
        alignment = value;
        invalidateLayout();
    }

    public void setFontStyle(FontStyle value) {
        fontStyle = value;
        if (label != null) label.setFontStyle(value);
        invalidateLayout();
    }

    public void setFont(FontStyle value) {
        setFontStyle(value);
    }

    /** The colour of the box and the pointer. */
    public void setHighlightColor(int value) {
        highlightColor = value;
        invalidateLayout();
    }

    public void setSkin(TooltipSkin value) {
        if (skin != null) removeChild(skin);
        skin = value;
        if (value != null) addChildAt(value, 0);
        invalidateLayout();
    }

    public void open() {
        if (state != STATE_NEW) return;
        state = STATE_OPEN;
        setVisible(true);
        if (durationMs > 0) {
            timer = new RsTimer(durationMs, 1);
            timer.getTickEvent().subscribe(t -> {
                finish(CLOSED_BY_TIMEOUT);
                return kotlin.Unit.INSTANCE;
            });
            timer.start();
        }
        stateSignal.fire(null);
    }

    public void show() {
        open();
    }

    public void close() {
        finish(CLOSED_BY_CODE);
    }

    public void hide() {
        close();
    }

    private void finish(int reason) {
        if (state != STATE_OPEN) return;
        state = STATE_CLOSED;
        closeReason = reason;
        stopTimer();
        setVisible(false);
        stateSignal.fire(null);
        onFinish.fire(null);
    }

    private void stopTimer() {
        if (timer == null) return;
        timer.stop();
        timer = null;
    }

    @Override
    protected void doLayout() {
        if (fontStyle == null) return;
        if (label == null) {
            label = TextFieldFactory.INSTANCE.create(fontStyle);
            addChild(label);
        }
        label.setText(text == null ? "" : text);
        float pad = label.getHeight() / 2;
        float maxWidth = getMaxWidth();
        // UiControl's default maxWidth means no limit: the text is not wrapped then.
        label.setMaxWidth(maxWidth < 1e9f ? maxWidth - 2 * pad : Float.NaN);
        float w = label.getWidth() + 2 * pad;
        float h = label.getHeight() + 2 * pad;
        label.setX(pad);
        label.setY(pad);
        if (skin != null) {
            skin.getBox().setSize(w, h);
            skin.getBox().setColor(highlightColor);
            skin.getPointer().setColor(highlightColor);
        }
        setSize(w, h);
        if (targetBounds != null) place(w, h);
    }

    /** Moves the box beside the target and the pointer to the side facing it, at its middle. */
    private void place(float w, float h) {
        Rect2 b = targetBounds;
        float gap = skin == null ? 0 : skin.getPointer().getHeight();
        boolean vertical = placement < 2;
        float along = vertical ? aligned(b.getX(), b.getWidth(), w) : aligned(b.getY(), b.getHeight(), h);
        float x = vertical ? along : placement == 2 ? b.getX() + b.getWidth() + gap : b.getX() - w - gap;
        float y = !vertical ? along : placement == 0 ? b.getY() + b.getHeight() + gap : b.getY() - h - gap;
        setX(x);
        setY(y);
        if (skin == null) return;
        DisplayObject pointer = skin.getPointer();
        // The pointer's texture points up, at the target of a tooltip placed below it.
        float[] rotations = {0, (float) Math.PI, (float) (-Math.PI / 2), (float) (Math.PI / 2)};
        pointer.setRotation(rotations[placement]);
        float px = vertical ? b.getX() + b.getWidth() / 2 - x : placement == 2 ? 0 : w;
        float py = !vertical ? b.getY() + b.getHeight() / 2 - y : placement == 0 ? 0 : h;
        pointer.setX(px);
        pointer.setY(py);
    }

    private float aligned(float start, float length, float size) {
        if (alignment == 1) return start;
        if (alignment == 2) return start + length - size;
        return start + (length - size) / 2;
    }

    @Override
    protected void doDispose() {
        stopTimer();
        if (tapListener.isAttached()) tapListener.detach();
        super.doDispose();
    }
}
