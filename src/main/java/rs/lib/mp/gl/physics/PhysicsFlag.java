package rs.lib.mp.gl.physics;

import rs.core.event.ObjectEventListener;
import rs.core.time.TimeController;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.MpTexture;
import rs.lib.mp.pixi.PixiStage;
import rs.lib.mp.pixi.PointResolver;
import rs.lib.mp.pixi.Rect2;
import rs.lib.mp.pixi.TextureBitmap;

/**
 * A flag hanging from its pole at x = 0: the texture cut into vertical strips that wave up and
 * down, still at the pole and more toward the free end. The wind speed (m/s) sets how far and how
 * fast it waves; in calm air it hangs flat. It moves on its stage's frame ticks.
 */
public final class PhysicsFlag extends DisplayObjectContainer {
    private static final int STRIPS = 8;

    private final TextureBitmap[] strips = new TextureBitmap[STRIPS];
    private float flagWidth;
    private float flagHeight;
    private float windSpeed;
    private float phase;
    private TimeController ticker;
    private final ObjectEventListener<Long> tickListener = this::tick;

    public PhysicsFlag(MpTexture texture) {
        float sw = texture.getWidth() / (float) STRIPS;
        for (int i = 0; i < STRIPS; i++) {
            strips[i] = new TextureBitmap(new PointResolver(texture, new Rect2(i * sw, 0f, sw, texture.getHeight())), true);
            addChild(strips[i]);
        }
    }

    public void setFlagSize(int width, int height) {
        flagWidth = width;
        flagHeight = height;
        layout();
    }

    public float getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(float value) {
        windSpeed = value;
        layout();
    }

    @Override
    protected void doStageAdded() {
        PixiStage stage = getStage();
        ticker = stage == null ? null : stage.getRenderer().getTicker();
        if (ticker != null) ticker.getOnTick().add(tickListener);
    }

    @Override
    protected void doStageRemoved() {
        if (ticker != null) ticker.getOnTick().remove(tickListener);
        ticker = null;
    }

    private void tick(Long deltaMs) {
        if (windSpeed <= 0f) return;
        // A stronger wind waves faster: 2 rad/s plus 0.5 per m/s.
        phase = (phase + Math.min(deltaMs, 1000L) / 1000f * (2f + 0.5f * windSpeed)) % (float) (2 * Math.PI);
        layout();
    }

    /** The wave's vertical offset at x: up to 8 % of the height at 10 m/s, 0 at the pole. */
    float waveAt(float x) {
        if (flagWidth <= 0f) return 0f;
        float amplitude = flagHeight * 0.08f * Math.min(windSpeed / 10f, 1f);
        return amplitude * (x / flagWidth) * (float) Math.sin(2 * Math.PI * x / flagWidth - phase);
    }

    private void layout() {
        float sw = flagWidth / STRIPS;
        for (int i = 0; i < STRIPS; i++) {
            float x0 = i * sw;
            float x1 = x0 + sw;
            float y0 = waveAt(x0);
            float y1 = waveAt(x1);
            TextureBitmap s = strips[i];
            s.setVertex(0, x0, y0);
            s.setVertex(1, x1, y1);
            s.setVertex(2, x1, y1 + flagHeight);
            s.setVertex(3, x0, y0 + flagHeight);
        }
    }
}
