/*
 * Waits a given number of milliseconds with the actor visible. Each update feeds a zero point into
 * the command transition and finishes the command once the budget is used up.
 */
package yo.nativeland.village.commands;

import rs.lib.mp.math.Point2;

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
    public String getName3() {
        return this.name;
    }

    @Override
    public void setup() {
        this.getState2().getActor().setVisible(true);
    }

    @Override
    public void update2(float dt) {
        this.getState2().getCmdTransition().update(new Point2(0.0F, 0.0F), this.getState2().getCmdTransition().getDuration(), dt);
        // each step counts at most 50 ms
        this.remainingMs -= Math.min(50, (int)(dt * 1000));
        if (this.remainingMs <= 0) {
            this.finish2();
        }

    }
}
