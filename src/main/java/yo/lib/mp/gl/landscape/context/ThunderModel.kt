/*
 * Runs thunderbolts while thunder is enabled and the current weather has thunder. onTimer calls
 * refreshPlayback, which starts or stops playback only when the wanted state differs from whether
 * the timer runs. startThunder plays one round and schedules the timer, whose tick calls
 * startThunder again, so rounds chain until stopThunder stops the timer. A round either takes the
 * next slot from a rotating list set by setSlots, filling the slot bolt's unset fields randomly,
 * or, without slots, creates a random number of bolts sharing one direction. Each bolt's flash
 * start, flash end and finish listeners recompute flashLevel and forward a ThunderboltEvent to the
 * matching signal.
 */
package yo.lib.mp.gl.landscape.context

import java.util.ArrayList
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.FloatRange
import rs.core.MathUtil
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.FunctionSignal
import rs.core.logDebug
import rs.core.random.RandomUtils
import rs.core.severe
import rs.core.time.RsTimer
import rs.core.time.TimeText
import rs.lib.mp.sound.SoundManagerBase
import rs.lib.mp.sound.SoundPoolFactory
import yo.lib.mp.gl.landscape.context.thunder.Thunderbolt
import yo.lib.mp.gl.landscape.context.thunder.ThunderboltEvent

class ThunderModel(private val landscapeContext: LandscapeContext) {
    private var disposed = false
    /**
     * Intensity of the brightest bolt whose flash is on, or 0 when none is lit; drives flashAlpha
     * and isFlashing.
     */
    private var flashLevel = 0f
    private var thunderSound: SoundManagerBase? = null
    /**
     * Null selects the random mode in startThunder; setSlots turns an empty array into null.
     */
    private var slots: Array<ThunderSlot>? = null
    private var nextSlotIndex = 0

    // ranges used when no slots are set
    private val pauseRange = FloatRange(5000f, 15000f)
    private val boltCountRange = FloatRange(1f, 3f)
    private val boltOffsetRange = FloatRange(200f, 700f)
    private val flashDurationRange = FloatRange(100f, 300f)
    private val boltIntensityRange = FloatRange(0.4f, 1f)

    // all events are fired with a ThunderboltEvent instance

    @JvmField
    var startEvent = FunctionSignal<ThunderboltEvent>()
    @JvmField
    var flashStartEvent = FunctionSignal<ThunderboltEvent>()
    @JvmField
    var flashEndEvent = FunctionSignal<ThunderboltEvent>()
    @JvmField
    var finishEvent = FunctionSignal<ThunderboltEvent>()
    /**
     * Bolts are added when started and removed by finishListener; stopThunder swaps in a new empty
     * list.
     */
    var activeBolts = ArrayList<Thunderbolt>()
        private set
    private var enabled = true

    private fun updateFlashLevel() {
        val level = computeFlashLevel()
        // refreshAll on the context runs only when the level actually changes.
        if (flashLevel == level) return
        flashLevel = level
        landscapeContext.refreshAll()
    }

    private val timer: RsTimer = RsTimer(1000L, 0)
    private val tickListener = object : EventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            logDebug("onTick()")
            // Each tick plays a round, and the round reschedules the timer, so strikes keep
            // chaining until the timer is stopped.
            startThunder()
        }
    }

    init {
        timer.tickEvent.addListener(tickListener)
    }

    private fun scheduleNextStrike(delay: Long) {
        logDebug("Ignite thunder, delay = $delay")
        // The delay is set before start so the restarted timer uses the new interval.
        timer.setDelay(delay)
        timer.start()
    }

    private val flashStartListener: Thunderbolt.Listener = object : Thunderbolt.Listener {
        override fun onEvent(bolt: Thunderbolt) {
            updateFlashLevel()
            val event = ThunderboltEvent("boltFlashStart", bolt)
            flashStartEvent.fire(event)
        }
    }

    private val flashEndListener: Thunderbolt.Listener = object : Thunderbolt.Listener {
        override fun onEvent(bolt: Thunderbolt) {
            updateFlashLevel()
            val event = ThunderboltEvent("boltFlashEnd", bolt)
            flashEndEvent.fire(event)
        }
    }

    private val finishListener: Thunderbolt.Listener = object : Thunderbolt.Listener {
        override fun onEvent(bolt: Thunderbolt) {
            val index = activeBolts.indexOf(bolt)
            // A finish from a bolt no longer in activeBolts is logged as severe and dropped
            // without firing finishEvent.
            if (index == -1) {
                severe("ThunderModel.onThunderboltFinish(), bolt not found, bolt.uin=${bolt.uin}")
                return
            }
            activeBolts.removeAt(index)
            updateFlashLevel()
            val event = ThunderboltEvent("boltFinish", bolt)
            finishEvent.fire(event)
        }
    }

    private val randomDelayMs: Long
        get() {
            // Draws from flashDurationRange, scales by CoreConfig.timeScale and floors; a draw of
            // 200 with timeScale 1 gives 200.
            val delaySec: Float = RandomUtils.randomPowerFloat(flashDurationRange)
            return Math.floor((delaySec * CoreConfig.timeScale).toDouble()).toLong()
        }

    private val randomSpread: Float
        get() = if (Random.nextFloat() < 0.4f) Random.nextFloat() / 2f else 0f

    private fun jitterValue(x: Float): Float {
        // Adds up to ±0.4 and clamps to [-1, 1]; for example 0.9 with +0.3 gives 1.2, clamped to
        // 1.
        return min(1f, max(-1f, x + RandomUtils.randomFloat(-0.4f, 0.4f)))
    }

    private val randomIntensity: Float
        get() = RandomUtils.randomPowerFloat(boltIntensityRange)

    private fun randomDirection(): Float {
        val value: Float = RandomUtils.randomFloat(-1f, 1f)
        return value
    }

    /**
     * Maps thunder 1..5 to a flash duration of 50..200.
     */
    private fun mapFlashDuration(thunder: Float): Long {
        val duration: Float = MathUtil.interpolate(thunder, 1f, 5f, 50f, 200f)
        // toLong truncates the interpolated duration toward zero.
        return duration.toLong()
    }

    private fun mapIntensity(thunder: Float): Float {
        // Higher thunder values give lower volume: 1 maps to 1 and 5 to 0.1.
        return MathUtil.interpolate(thunder, 1f, 5f, 1f, 0.1f)
    }

    private fun computeFlashLevel(): Float {
        // Only bolts with their flash on count; an empty list or no lit bolt yields 0.
        var max = 0f
        for (bolt in activeBolts) {
            if (!bolt.isFlashOn) continue
            if (bolt.intensity <= max) continue
            max = bolt.intensity
        }
        return max
    }

    private fun refreshPlayback() {
        val weatherEnabled: Boolean = landscapeContext.momentModel.weather.sky.thunder.value
        val should = enabled && weatherEnabled
        // Nothing to do when the timer state already matches the wanted state.
        if (timer.isRunning == should) return
        if (should) {
            val soundMan = landscapeContext.soundManager
            // The sound pool is created on first start and kept until stopThunder or dispose
            // releases it.
            if (thunderSound === null) thunderSound = SoundPoolFactory.create(soundMan)
            startThunder()
        } else {
            stopThunder()
        }
    }

    fun dispose() {
        // Marks the model so later onTimer calls do nothing.
        disposed = true
        stopThunder()
        timer.tickEvent.removeListener(tickListener)
        thunderSound?.dispose()
        thunderSound = null
    }

    /**
     * Flash alpha derived from the current flash level.
     */
    val flashAlpha: Float
        get() {
            // Half the flash level, plus 0.2 once the level exceeds 0.8, capped at 1; level 0.6
            // gives 0.3, level 1 gives 0.7.
            var a = 0.5f * flashLevel
            if (flashLevel > 0.8f) {
                a += 0.2f
                if (a > 1f) return 1f
            }
            return a
        }

    /**
     * True while a bolt flash is lit.
     */
    val isFlashing: Boolean
        get() = flashLevel > 0

    private fun startThunder() {
        logDebug("startThunder()")
        // Rounds play outside test configurations, or when running unit tests.
        if (!CoreConfig.isTest || CoreConfig.isUnitTest) {
            thunderSound?.setPaused(false)
            val slots = this.slots
            if (slots != null) {
                val slot = slots[nextSlotIndex]
                nextSlotIndex++
                if (nextSlotIndex > slots.size - 1) {
                    nextSlotIndex = 0
                }
                // Only a slot that is not ready gets its bolt filled and started; NaN fields and a
                // zero delay receive random values, values already set are kept, and flashDuration
                // and volume are always re-derived from thunder.
                if (!slot.isReady) {
                    val bolt = slot.bolt
                    if (bolt.intensity.isNaN()) {
                        bolt.intensity = randomIntensity
                    }
                    if (bolt.direction.isNaN()) {
                        bolt.direction = randomDirection()
                    }
                    if (bolt.flashDirection.isNaN()) {
                        bolt.flashDirection = jitterValue(bolt.direction)
                    }
                    bolt.sound = thunderSound
                    // The sound file is picked by the slot's strike count.
                    bolt.soundName = getSoundName(slot.count)
                    if (bolt.thunder.isNaN()) {
                        bolt.thunder = RandomUtils.randomFloat(1f, 5f)
                    }
                    if (bolt.delay == 0L) {
                        bolt.delay = randomDelayMs
                    }
                    if (bolt.spread.isNaN()) {
                        bolt.spread = randomSpread
                    }
                    bolt.flashDuration = mapFlashDuration(bolt.thunder)
                    bolt.volume = mapIntensity(bolt.thunder)
                    bolt.onFlashStart = flashStartListener
                    bolt.onFlashEnd = flashEndListener
                    bolt.onFinish = finishListener
                    activeBolts.add(bolt)
                    val event = ThunderboltEvent("boltStart", bolt)
                    startEvent.fire(event)
                    bolt.start()
                }
                // The next round waits for the slot's own delay, even when the slot started no
                // bolt.
                scheduleNextStrike(slot.delay)
            } else {
                // The bolt count is a random draw from boltCountRange rounded to the nearest whole
                // number.
                val nBolts: Int = RandomUtils.randomPowerFloat(boltCountRange).roundToInt()
                logDebug("nBolts=$nBolts")
                // One direction per round; each bolt's flash direction is jittered around it.
                val direction = randomDirection()
                for (i in 0 until nBolts) {
                    val offsetSec: Float = RandomUtils.randomPowerFloat(boltOffsetRange)
                    val offset: Long = Math.floor((offsetSec * CoreConfig.timeScale).toDouble()).toLong()
                    val intensity: Float = randomIntensity
                    val delay: Long = randomDelayMs
                    val descriptorThunder: Float = RandomUtils.randomFloat(1f, 5f)
                    val flashDuration: Long = mapFlashDuration(descriptorThunder)
                    val descriptorIntensity: Float = mapIntensity(descriptorThunder)
                    val bolt = Thunderbolt(intensity, offset, delay, flashDuration)
                    bolt.thunder = descriptorThunder
                    bolt.flashDirection = jitterValue(direction)
                    thunderSound?.let { sound ->
                        if (i == 0) {
                            bolt.sound = sound
                            val iSound: Int = RandomUtils.randomInt(1, 5)
                            bolt.soundName = "core/thunder-" + TimeText.twoDigits(iSound)
                            bolt.volume = descriptorIntensity
                            bolt.direction = direction
                        }
                    }
                    bolt.spread = randomSpread
                    bolt.onFlashStart = flashStartListener
                    bolt.onFlashEnd = flashEndListener
                    bolt.onFinish = finishListener
                    activeBolts.add(bolt)
                    val event = ThunderboltEvent("boltStart", bolt)
                    startEvent.fire(event)
                    bolt.start()
                }
                // The pause before the next round comes from pauseRange, scaled by timeScale and
                // floored.
                val delaySec: Float = RandomUtils.randomPowerFloat(pauseRange)
                val delay: Long = Math.floor((delaySec * CoreConfig.timeScale).toDouble()).toLong()
                scheduleNextStrike(delay)
            }
        }
    }

    private fun stopThunder() {
        logDebug("stopThunder()")
        // Cancels through a copy so the loop is unaffected if a bolt's listeners change
        // activeBolts.
        val temp = ArrayList<Thunderbolt>(activeBolts)
        for (t in temp) {
            t.cancel()
        }
        // If a cancelled bolt still reports finish, it is not found in the new list.
        activeBolts = ArrayList()
        timer.stop()
        thunderSound?.setPaused(true)
        thunderSound?.dispose()
        thunderSound = null
        // With no active bolts the level drops to 0, triggering refreshAll if a flash was lit.
        updateFlashLevel()
    }

    fun onTimer(delta: Event?) {
        if (disposed) return
        refreshPlayback()
    }

    fun setSlots(slots: Array<ThunderSlot>?) {
        // An empty array counts as no slots; the index restarts so the new list begins at its
        // first slot.
        this.slots = slots?.takeIf { it.isNotEmpty() }
        nextSlotIndex = 0
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        // A change applies at once by starting or stopping playback.
        refreshPlayback()
    }

    companion object {
        private fun getSoundName(count: Int): String = "core/thunder-" + TimeText.twoDigits(count)
    }

    /**
     * One scripted strike: the bolt starts with NaN intensity, direction and flash direction and
     * zero delay so startThunder fills them, and delay is the wait after this slot's round.
     */
    class ThunderSlot {
        val bolt: Thunderbolt = Thunderbolt(Float.NaN, 0, 0, 0).apply {
            direction = Float.NaN
            flashDirection = Float.NaN
        }
        var delay = 1000.toLong()
        /**
         * Also selects the sound name "core/thunder-" plus TimeText.twoDigits(count).
         */
        var count = 1
            private set
        var isReady = false
            private set

        /**
         * The slot's strike count; it also picks the slot's thunder sound.
         */
        fun setStrikeCount(value: Int) {
            count = value
        }
    }
}
