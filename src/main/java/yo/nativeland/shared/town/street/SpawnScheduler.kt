package yo.nativeland.shared.town.street

import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.time.TimeController
import rs.lib.mp.script.TimerScript

/**
 * Fires spawnEvent after a random delay, but only while activeCount is below maxCount.
 */
class SpawnScheduler(private val ticker: TimeController) {
    /**
     * Delay used instead of a random one, -1 means random.
     */
    var fixedDelay = -1L
    private var intervalMs = 1000f
    private var maxCount = 0
    private var activeCount = 0
    private var spawnScript: TimerScript? = null
    val spawnEvent = FunctionSignal<Any?>()
    private var needsReschedule = false

    private val completionListener = ObjectEventListener<Any?> { event ->
        val script = event as TimerScript
        // A cancelled delay must not fire a spawn.
        if (script.isCancelled) return@ObjectEventListener
        spawnEvent.fire(null)
    }

    // The delay runs on the ticker it was given, so it pauses with it.
    private val tickListener = ObjectEventListener<Long> {
        spawnScript?.tick(ticker.deltaMs)
    }


    private fun scheduleNext() {
        // A running delay is kept unless a setter has asked for a reschedule.
        if (!needsReschedule && spawnScript?.isRunning == true) return
        needsReschedule = false
        // A script runs once, so each delay is a fresh one; a running delay is cancelled first.
        // The tick listener is added with the first and removed by cancel().
        val last = spawnScript
        if (last == null) {
            ticker.onTick.addListener(tickListener)
        } else if (last.isRunning) {
            last.cancel()
        }
        val script = TimerScript(1000L)
        script.onFinishSignal.addListener(completionListener)
        spawnScript = script
        val shouldRun = activeCount < maxCount
        script.play = shouldRun
        // With maxCount 0 this return comes first, so intervalMs / maxCount is never reached.
        if (!shouldRun) return

        val avgDelay = intervalMs / maxCount
        // The delay is spread from 0.5 to 1.5 times the average. For example, 1000 ms and maxCount
        // 4 give an average of 250 and a delay of 125 to 375 ms.
        val delay = RandomUtils.nextFloat(avgDelay * .5f, avgDelay * (1 + .5f)).toLong()
        script.delay = if (fixedDelay != -1L) fixedDelay else delay
        script.start()
    }

    fun cancel() {
        val s = spawnScript ?: return
        if (s.isRunning) {
            s.cancel()
        }
        ticker.onTick.removeListener(tickListener)
        spawnScript = null
    }

    fun update() {
        scheduleNext()
    }

    fun setIntervalMs(value: Float) {
        if (intervalMs == value) return
        // Unlike the count setters, this waits for the next update() to apply.
        intervalMs = value
        needsReschedule = true
    }

    fun setMaxCount(value: Int) {
        if (maxCount == value) return
        maxCount = value
        needsReschedule = true
        scheduleNext()
    }

    fun setActiveCount(value: Int) {
        if (activeCount == value) return
        activeCount = value
        needsReschedule = true
        scheduleNext()
    }
}
