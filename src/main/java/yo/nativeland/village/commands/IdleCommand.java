package yo.nativeland.village.commands;

import rs.lib.mp.math.Vec3;

import yo.lib.mp.gl.landscape.arena.command.Command;

public class IdleCommand extends Command {
    private int remainingMs;
    private final String name;
    private float lastValue;

    public IdleCommand(int ms) {
        this.remainingMs = ms;
        this.name = "idle(" + ms + " ms)";
        this.lastValue = Float.NaN;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setup() {
        this.getState().getActor().setVisible(true);
    }

    @Override
    public void update(float dt) {
        this.getState().getCmdTransition().moveTo(new Vec3(0.0F), this.getState().getCmdTransition().getCurrentPosition(), dt);
        // each step counts at most 50 ms
        this.remainingMs -= Math.min(50, (int)(dt * 1000));
        // A duration of zero or less still ends only on the first update.
        if (this.remainingMs <= 0) {
            this.finish();
        }

    }
}
