/*
 * Drives the pond soundscape: it owns frog and duck controllers on the same SoundContext and adds
 * its own goose, heron and crane calls. update refreshes both children and then computes this
 * controller's delay bound from season and latitude. A changed bound cancels the pending call and
 * restarts a self-rescheduling chain of TimedActions.
 */
package yo.lib.sound

import kotlin.random.Random
import rs.core.random.RandomUtils
import rs.core.time.TimedAction
import rs.core.util.StringUtil
import rs.core.MathUtil
import rs.lib.mp.sound.SoundManagerBase
import rs.lib.mp.sound.SoundPoolFactory
import yo.lib.mp.gl.sound.BaseSoundController
import yo.lib.mp.gl.sound.SoundContext

class PondSoundController(c: SoundContext) : BaseSoundController(c) {
    private var pendingEvent: TimedAction? = null

    // Upper bound of the random delay between sounds in seconds, NaN when silent
    private var delayFactor = Float.NaN
    private val soundPool: SoundManagerBase
    private val frogController: FrogMultiSoundController
    private val duckController: DuckMultiSoundController

    init {
        // A dedicated pool is created and registered with the shared context. The child
        // controllers built next share that context and therefore its timer queue.
        this.soundPool = SoundPoolFactory.create(c.soundManager)
        soundContext.addPool(this.soundPool)
        this.frogController = FrogMultiSoundController(c)
        this.duckController = DuckMultiSoundController(c)
    }

    private fun scheduleSound() {
	    // There is no rare long delay here. Each gap is uniform below delayFactor seconds.
	    val delay = delayFactor * 1000
	    val geeseDelay = (delay * Random.nextFloat()).toLong()
	    val value = Random.nextFloat()
	    var soundName: String? = null
        // A draw below 0.3 picks a goose and below 0.6 a heron; the rest give the crane. For
        // example, 0.45 yields a heron.
        if (value.toDouble() < 0.3) {
		    soundName = "goose-" + StringUtil.toText(RandomUtils.randomInt(1, 3))
        } else if (value.toDouble() < 0.6) {
            soundName = "heron-" + StringUtil.toText(RandomUtils.randomInt(1, 3))
        } else if (value < 1) {
            soundName = "crane-01"
        }

	    val pendingEvent: TimedAction =
		    object : TimedAction(geeseDelay) {
				override fun run(isCancelled: Boolean) {
					this@PondSoundController.pendingEvent = null
					if (isCancelled) return;
					val path = "core/" + soundName
					val pan: Float = RandomUtils.randomFloat(-1f, 1f)
					pool.play(path, 0.2f + 0.8f * Random.nextFloat(), pan, 0)
					this@PondSoundController.scheduleSound()
				}
		    }
        checkNotNull(this.soundContext.timerQueue).addEvent(pendingEvent)
	    this.pendingEvent = pendingEvent
    }

    fun update() {
        // Each child compares and reschedules its own bound, independently of the pond bound
        // below.
        frogController.update()
        duckController.update()

	    val soundContext = this.soundContext
        var delayFactor = Float.NaN

	    val latitude = soundContext.latitude
	    // Pond birds sound only outside winter with a known, positive latitude. Otherwise the
	    // bound stays NaN and the chain stops.
	    if (!soundContext.isWinter && !latitude.isNaN() && latitude > 0) {
            delayFactor = 10 * 5f * MathUtil.interpolate(latitude.toFloat(), 0f, 8f, 10f, 1f)
        }

	    if (this.delayFactor == delayFactor) {
            return
        }

        this.delayFactor = delayFactor

        if (this.pendingEvent != null) {
            this.soundContext.getTimer().removeEvent(pendingEvent!!)
        }

        if (!delayFactor.isNaN()) {
            scheduleSound()
        }
    }
}
