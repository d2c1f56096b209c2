package rs.core.time;

import rs.core.CoreConfig;
import rs.core.event.FunctionSignal;

public final class TimeController {
    private boolean playing;
    private TimerQueue timer;
    private RsTimer frameTimer;
    public long baseTime;
    public long currentTime;
    public FunctionSignal events;

    public TimeController() {
        this.events = new FunctionSignal<>(false);
    }

    /**
     * The frame timer is stopped but kept. The queue is dropped, so the next getOrCreateTimer
     * builds a new one.
     */
    public final void reset() {
        RsTimer frameTimer = this.frameTimer;

        if (frameTimer != null) {
            frameTimer.stop();
        }

        TimerQueue timer = this.timer;

        if (timer != null) {
            timer.reset();
        }

        this.timer = null;
    }

    /**
     * Frame interval in milliseconds, truncated: timeSpeed 1 gives 33 (from 33.3), and timeSpeed 2
     * gives 16.
     */
    public final void createFrameTimer() {
        this.frameTimer = new RsTimer((long) (1000f / 30 / CoreConfig.timeSpeed));
    }

    /**
     * A new queue takes the current playing state, so it starts in step with the controller.
     */
    public final TimerQueue getOrCreateTimer() {
        TimerQueue timerQueue = this.timer;

        if (timerQueue == null) {
            timerQueue = new TimerQueue();
            timerQueue.setPlaying(this.playing);
            this.timer = timerQueue;
        }

        return timerQueue;
    }

    public final void setPlaying(boolean newValue) {
        // Repeated calls with the same value do nothing, so timers are not toggled twice.
        if (this.playing != newValue) {
            this.playing = newValue;
            RsTimer frameTimer = this.frameTimer;
            if (frameTimer != null) {
                frameTimer.setRunning(newValue);
            }

            TimerQueue timerQueue = this.timer;
            if (timerQueue != null) {
                timerQueue.setPlaying(newValue);
            }
        }
    }

    /** Fires each frame with [getDeltaMs]: the same signal as [events]. */
    @SuppressWarnings("unchecked")
    public final FunctionSignal<Long> getOnTick() {
        return events;
    }

    /** The last frame's delta in ms, as setPosition stored it. */
    public final long getDeltaMs() {
        return currentTime;
    }

    /** The last frame's time in ms. */
    public final long getTimeMs() {
        return baseTime;
    }

    public final void setPosition(long value) {
        // The position is only kept while playing
        if (!this.playing) {
            value = 0L;
        }

        // Listeners receive the stored value, which is 0 whenever the controller is not playing.
        this.currentTime = value;
        this.events.fire(value);
    }
}
