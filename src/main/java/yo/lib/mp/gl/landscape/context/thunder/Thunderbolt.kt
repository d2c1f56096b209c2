package yo.lib.mp.gl.landscape.context.thunder

import rs.core.event.ObjectEventListener
import rs.core.time.RsTimer
import rs.lib.mp.sound.SoundManagerBase

/**
 * One lightning strike: offset ms after start its flash lights up for flashDuration ms, and delay
 * ms after the flash its thunder sounds (soundName from sound, at volume, panned to direction),
 * which finishes the bolt. NaN, or 0 for delay, marks a value as not chosen yet.
 */
class Thunderbolt(var intensity: Float, private val offset: Long, var delay: Long, var flashDuration: Long) {
    fun interface Listener {
        fun onEvent(bolt: Thunderbolt)
    }

    val uin: String = "bolt" + ++counter

    /**
     * The number of the bolt picture to show, -1 for any.
     */
    var index = -1

    /**
     * Where the thunder comes from, -1 (left) to 1 (right).
     */
    var direction = 0f

    /**
     * Where the flash shows, -1 (left) to 1 (right).
     */
    var flashDirection = 0f

    /** A scene's setting of the flash's shake, 0 for none; nothing reads it yet. */
    var jitter = 0f

    /** A scene's setting of how fast the flash fades; nothing reads it yet. */
    var flashDecay = Float.NaN

    /** A scene's setting of the flash's shift from [flashDirection]; nothing reads it yet. */
    var flashOffset = 0f

    /**
     * How far the thunder is, 1 (near) to 5 (far).
     */
    var thunder = Float.NaN
    var spread = Float.NaN
    var volume = 1f
    var sound: SoundManagerBase? = null
    var soundName: String? = null
    var onFlashStart: Listener? = null
    var onFlashEnd: Listener? = null
    var onFinish: Listener? = null
    var isFlashOn = false
        private set
    private var stage = STAGE_IDLE
    private val timer = RsTimer(1L, 1)
    private val tickListener = ObjectEventListener<RsTimer> { onTick() }

    fun start() {
        check(stage == STAGE_IDLE) { "bolt already started, uin=$uin" }
        timer.tickEvent.addListener(tickListener)
        next(STAGE_WAIT_FLASH, offset)
    }

    fun cancel() {
        if (stage == STAGE_IDLE || stage == STAGE_DONE) return
        stage = STAGE_DONE
        isFlashOn = false
        timer.stop()
        timer.tickEvent.removeListener(tickListener)
    }

    private fun next(stage: Int, delayMs: Long) {
        this.stage = stage
        timer.stop()
        timer.setDelay(if (delayMs > 0) delayMs else 1L)
        timer.start()
    }

    private fun onTick() {
        when (stage) {
            STAGE_WAIT_FLASH -> {
                isFlashOn = true
                next(STAGE_FLASH, flashDuration)
                onFlashStart?.onEvent(this)
            }
            STAGE_FLASH -> {
                isFlashOn = false
                next(STAGE_WAIT_THUNDER, delay)
                onFlashEnd?.onEvent(this)
            }
            STAGE_WAIT_THUNDER -> {
                val name = soundName
                if (name != null) sound?.play(name, volume, direction, 0)
                cancel()
                onFinish?.onEvent(this)
            }
        }
    }

    override fun toString(): String = uin

    companion object {
        private var counter = 0
        private const val STAGE_IDLE = 0
        private const val STAGE_WAIT_FLASH = 1
        private const val STAGE_FLASH = 2
        private const val STAGE_WAIT_THUNDER = 3
        private const val STAGE_DONE = 4
    }
}
