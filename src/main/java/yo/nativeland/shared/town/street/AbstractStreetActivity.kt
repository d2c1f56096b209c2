/*
 * Base for street activities that spawn actors at random intervals while a subclass condition
 * holds. start() creates a placeholder delay, ticks it from the renderer ticker and subscribes to
 * context changes. If canSpawn() allows it, start() then spawns getSpawnCount() actors and
 * schedules the next spawn. Each finished delay that was not cancelled spawns once and schedules
 * another. Moment changes re-check canSpawn() and start or cancel the delay. stop() removes the
 * subscriptions only if start() has run.
 */
package yo.nativeland.shared.town.street

import rs.core.FloatRange
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.lib.mp.script.TimerScript
import yo.lib.mp.gl.landscape.context.ContextDelta

abstract class AbstractStreetActivity(protected val streetLife: StreetLife) {
    protected lateinit var delayScript: TimerScript
    private var started = false
    protected var intervalRange: FloatRange? = null

    fun stop() {
        onStop()
        // onStop runs even before start(), but removing the listeners needs delayScript, which
        // only start() sets.
        if (!started) return
        streetLife.landscapeContext.renderer.ticker.onTick.removeListener(tickListener)
        delayScript.onFinishSignal.removeListener(scriptListener)
        if (delayScript.isRunning) {
            delayScript.cancel()
        }
        streetLife.landscapeContext.changeEvent.removeListener(deltaListener)
    }

    protected open fun onStop() {
    }

    protected open fun onDelta(delta: ContextDelta) {
    }


    protected abstract fun getSpawnCount(): Int
    protected abstract fun doSpawn(isStartup: Boolean)

    protected open fun canSpawn(): Boolean {
        return true
    }

    protected fun spawnInitial() {
        val count = getSpawnCount()
        // Initial actors are spawned with false, while timed spawns from scriptListener pass true.
        for (i in 0 until count) {
            spawn(false)
        }
    }

    protected open fun onStart() {
    }

    /**
     * A script runs once, so each delay is a fresh one. Cancelling first keeps only one pending
     * spawn.
     */
    protected fun scheduleSpawn() {
        if (delayScript.isRunning) delayScript.cancel()
        // The subclass must set intervalRange before this runs, and the delay is drawn at random
        // from it.
        val script = TimerScript(RandomUtils.nextLong(intervalRange!!))
        script.onFinishSignal.addListener(scriptListener)
        delayScript = script
        script.start()
    }

    fun spawn(isStartup: Boolean) {
        doSpawn(isStartup)
    }

    private val tickListener = ObjectEventListener<Any?> {
        delayScript.tick(streetLife.landscapeContext.renderer.ticker.deltaMs)
    }

    private val deltaListener = ObjectEventListener<Any?> { e ->
        val delta = (e as DeltaEvent).delta as ContextDelta
        if (delta.momentDelta?.momentChanged == true) {
            onConditionChanged()
        }
        onDelta(delta)
    }

    fun start() {
        started = true
        onStart()
        // The delay runs on the renderer's ticker. The context listener is attached before any
        // spawn, so conditions that change later are followed.
        delayScript = TimerScript(1000L)
        streetLife.landscapeContext.renderer.ticker.onTick.addListener(tickListener)


        val context = streetLife.landscapeContext
        context.changeEvent.addListener(deltaListener)

        if (canSpawn()) {
            spawnInitial()
            scheduleSpawn()
        }
    }

    private val scriptListener = ObjectEventListener<Any?> { e ->
        if (delayScript.isCancelled) return@ObjectEventListener
        spawn(true)
        scheduleSpawn()
    }

    protected fun onConditionChanged() {
        val shouldSpawn = canSpawn()
        // Nothing changes when the running state already matches; for example, a delay that is
        // still allowed and already pending is kept.
        if (shouldSpawn == delayScript.isRunning) {
            return
        }
        if (shouldSpawn) {
            scheduleSpawn()
        } else {
            delayScript.cancel()
        }
    }
}
