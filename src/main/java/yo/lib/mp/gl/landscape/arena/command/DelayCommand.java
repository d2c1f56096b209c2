/*
 * Waits a given number of milliseconds, counting down on each update by the tick time scaled with
 * the state speed, and ends through finish2 once the time is used up.
 */
package yo.lib.mp.gl.landscape.arena.command;

public final class DelayCommand extends Command {
    private long remainingMs;
    private final String label;

    public DelayCommand(long delayMs) {
        remainingMs = delayMs;
        label = "delay(" + delayMs + "ms)";
    }

    @Override
    public String getName3() {
        return label;
    }

    @Override
    public void update2(float nowSeconds) {
        // Each tick counts at most 50 ms: 0.016 at speed 1 takes 16 ms, while 0.2 is capped at 50,
        // so one long tick cannot use up most of the delay.
        long delta = Math.min(50, (int) (nowSeconds * getState2().getSpeed() * 1000));
        remainingMs -= delta;
        if (remainingMs <= 0) {
            finish2();
        }
    }

    @Override
    public void prepare() {
        super.prepare();
        // Preparing skips the wait entirely: the remaining time is cleared and the command
        // finishes at once.
        remainingMs = 0;
        finish2();
    }

    @Override
    public void setup() {

    }
}
