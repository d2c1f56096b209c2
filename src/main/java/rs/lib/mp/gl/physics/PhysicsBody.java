package rs.lib.mp.gl.physics;

import rs.core.event.EventListener;
import rs.core.event.ObjectEventListener;
import rs.core.time.TimeController;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.PixiStage;

/**
 * Swings a display object about its pivot like a hanging weight. The wind force (see
 * {@link PhysicsUtils#computeWindForce}) is the angle, in degrees, that it leans to; the weight
 * slows how fast it gets there and the friction is the share of the swing speed kept each step.
 * It steps 60 times a second on its stage's frame ticks while it plays.
 */
public final class PhysicsBody {
    static final float STEP_MS = 1000f / 60;

    private DisplayObject target;
    private String name;
    private float weight = 1f;
    private float friction = 1f;
    private float wind;
    private float angle;
    private float speed;
    private float pendingMs;
    private boolean play;
    private TimeController ticker;

    private final ObjectEventListener<Long> tickListener = this::tick;
    private final EventListener<Object> stageAdded = new EventListener<Object>() {
        @Override
        public void onEvent() {
            bindTicker(target.getStage());
        }
    };
    private final EventListener<Object> stageRemoved = new EventListener<Object>() {
        @Override
        public void onEvent() {
            bindTicker(null);
        }
    };

    public PhysicsBody(DisplayObject target) {
        setTarget(target);
    }

    public DisplayObject getTarget() {
        return target;
    }

    /** The new target starts where the old one was in the swing. */
    public void setTarget(DisplayObject value) {
        if (value == target) return;
        if (target != null) {
            target.getOnAddedToStage().remove(stageAdded);
            target.getOnRemovedFromStage().remove(stageRemoved);
        }
        target = value;
        value.getOnAddedToStage().add(stageAdded);
        value.getOnRemovedFromStage().add(stageRemoved);
        bindTicker(value.getStage());
        value.setRotation((float) Math.toRadians(angle));
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public void setWeight(float value) {
        weight = value;
    }

    public void setFriction(float value) {
        friction = value;
    }

    public void setWind(float force) {
        wind = force;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        play = value;
    }

    /** Hangs straight down and still. */
    public void reset() {
        angle = 0f;
        speed = 0f;
        pendingMs = 0f;
        target.setRotation(0f);
    }

    public void dispose() {
        bindTicker(null);
        target.getOnAddedToStage().remove(stageAdded);
        target.getOnRemovedFromStage().remove(stageRemoved);
    }

    private void bindTicker(PixiStage stage) {
        TimeController t = stage == null ? null : stage.getRenderer().getTicker();
        if (t == ticker) return;
        if (ticker != null) ticker.getOnTick().remove(tickListener);
        ticker = t;
        if (t != null) t.getOnTick().add(tickListener);
    }

    private void tick(Long deltaMs) {
        if (!play) return;
        // A long stall (over a second) is not caught up.
        pendingMs = Math.min(pendingMs + deltaMs, 1000f);
        if (pendingMs < STEP_MS) return;
        while (pendingMs >= STEP_MS) {
            pendingMs -= STEP_MS;
            speed = (speed + (wind - angle) / weight) * friction;
            angle += speed;
        }
        target.setRotation((float) Math.toRadians(angle));
    }
}
