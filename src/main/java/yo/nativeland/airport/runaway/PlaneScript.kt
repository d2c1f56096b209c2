package yo.nativeland.airport.runaway

import rs.core.App
import rs.core.time.RsTimer
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.script.Script

/**
 * Base for plane scripts. getActor reads the plane's actor, so the plane must already be attached.
 * The plane moves on each tick of [timer] (the layer sets its delay), while the script plays;
 * the subclasses measure the time between updates themselves in [lastTime].
 */
abstract class PlaneScript(plane: PlaneObject) : Script() {

    var plane: PlaneObject = plane

    val timer = RsTimer(10)

    protected var lastTime = 0L

    protected val isPaused: Boolean
        get() = !play

    private val onTimer: (RsTimer) -> Unit = { onUpdate(App.currentTimeMs()) }

    fun getActor(): Actor {
        return plane.getActor()
    }

    override fun doStart() {
        timer.tickEvent.add(onTimer)
        onStartFlight()
        timer.setRunning(play)
    }

    override fun doPlay(play: Boolean) {
        timer.setRunning(play)
        onPause(!play)
    }

    override fun doFinish() {
        timer.stop()
        timer.tickEvent.once(onTimer)
        onStop()
    }

    protected abstract fun onStartFlight()

    protected abstract fun onUpdate(timestamp: Long)

    protected open fun onPause(value: Boolean) {
    }

    protected open fun onStop() {
    }
}
