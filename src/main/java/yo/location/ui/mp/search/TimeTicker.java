/*
 * While running, fires tickEvent once per minute, half a second after each minute boundary. start
 * posts the first tick to the app message queue. Each tick fires the signal and then posts the
 * next one, so the chain continues until stop removes the pending callback and clears the running
 * flag.
 */
package yo.location.ui.mp.search;

import kotlin.Unit;

import rs.core.App;
import rs.core.MpLoggerKt;
import rs.core.event.UnitSignal;
import rs.core.time.TimeUtil;

public final class TimeTicker {
    private final Runnable tickRunnable;
    private boolean running;
    public final UnitSignal tickEvent = new UnitSignal();

    public TimeTicker() {
        final TimeTicker ticker = this;
        // The runnable is built once and reused for every post, so removeCallbacks in stop can
        // match the exact instance that scheduleNextTick queued.
        this.tickRunnable = () -> onTick(ticker);
    }

    private static final Unit onTick(TimeTicker ticker) {
        MpLoggerKt.d("TimeTicker", "onTick");
        // A tick that runs after stop neither fires nor reschedules, which ends the chain.
        if (!ticker.running) return Unit.INSTANCE;
        ticker.tickEvent.fire();
        ticker.scheduleNextTick();
        return Unit.INSTANCE;
    }

    private final void scheduleNextTick() {
        long now = App.nowMillis();
        // With now = 1 000 and a boundary of 60 000, next = 60 500 and delta = 59 500 ms.
        long next = TimeUtil.startOfNextMinute(now) + 500L;
        long delta = next - now;
        MpLoggerKt.d("TimeTicker", "queueNextTick: next after " + delta + " ms");
        App.getMessageQueue().postDelayed(this.tickRunnable, delta);
    }

    public final boolean isRunning() {
        return this.running;
    }

    /**
     * start and stop must alternate: a second start, or a stop while idle, throws
     * IllegalStateException.
     */
    public final void start() {
        MpLoggerKt.d("TimeTicker", "start");
        if (this.running) {
            throw new IllegalStateException("Check failed.");
        } else if (this.running) return;
        this.running = true;
        this.scheduleNextTick();
    }

    public final void stop() {
        MpLoggerKt.d("TimeTicker", "stop");
        if (!this.running) {
            throw new IllegalStateException("Check failed.");
        } else if (!this.running) return;
        this.running = false;
        App.getMessageQueue().removeCallbacks(this.tickRunnable);
    }
}
