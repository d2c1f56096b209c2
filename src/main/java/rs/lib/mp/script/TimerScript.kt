package rs.lib.mp.script

/** Finishes once [delay] ms of ticks have passed while it plays. */
open class TimerScript(var delay: Long = 0L) : Script() {

    private var elapsed = 0L

    override fun doStart() {
        elapsed = 0L
        if (delay <= 0L) finish()
    }

    override fun doTick(delta: Long) {
        elapsed += delta
        if (elapsed >= delay) finish()
    }
}

