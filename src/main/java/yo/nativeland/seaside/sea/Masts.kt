/*
 * Makes every child of masts_mc sway. doAttach wraps each child in a Mast with a random phase and
 * speed. A timer ticking about 30 times a second advances each phase and sets rotation and y from
 * its sine. Wind speed sets the sway amplitude and decides whether the timer runs. A change that
 * is only a light change just retints the masts from the first wave height.
 */
package yo.nativeland.seaside.sea

import java.util.ArrayList
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.time.RsTimer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiStage
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class Masts: LandscapePart("masts_mc") {
    private var masts = arrayOf<Mast>()
    private val timer = RsTimer(1000L / 30L)
    /**
     * Phase step per tick before the per-mast factor and CoreConfig.speedDivisor are applied.
     */
    private var baseSpeed = 0.034906585f

    private val tickListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            var i = 0
            val n = masts.size
            while (i < n) {
                val mast = masts[i]
                mast.phase += mast.speed / CoreConfig.speedDivisor
                // Past 2π the phase restarts at 0 and the overshoot is dropped.
                if (mast.phase > PI * 2) {
                    mast.phase = 0f
                }
                val dob = mast.getDisplayObject()
                // Amplitude is in degrees and is turned into radians: amplitude 5 at a sine of 1
                // gives about 0.087.
                dob.rotation = (mast.amplitude * sin(mast.phase.toDouble()) / 180 * PI).toFloat()
                // Bobs 2 units above and below baseY, in step with the rotation.
                dob.y = (mast.baseY + 2 * sin(mast.phase.toDouble())).toFloat()
                i++
            }
        }
    }

    private fun updateMasts() {
        // Wind of -8 or 8 gives a 4-degree amplitude.
        val amp = abs(context.windSpeed) / 2
        var i = 0
        val n = masts.size
        while (i < n) {
            masts[i].amplitude = amp
            i++
        }
        updateMastTransforms()
        updateTimerState()
    }

    private fun updateMastTransforms() {
        // The tint is written into the stage's colorMultiplier object, and then that object is
        // applied to each mast.
        val colorTransform = PixiStage.getCurrent().colorMultiplier
        context.findColorTransform(colorTransform, Sea.getWaveHeights()[0])
        var i = 0
        val n = masts.size
        while (i < n) {
            val dob = masts[i].getDisplayObject()
            DisplayUtils.setColorTransform(dob, colorTransform)
            i++
        }
    }

    private fun updateTimerState() {
        val v = context
        // Masts are still unless the scene plays and wind is above 2 in either direction, and when
        // stopped they keep their last pose.
        val run = isPlay && abs(v.windSpeed) > 2f
        timer.setRunning(run)
    }

    override fun doAttach() {
        val mastsMc = container
        val count = mastsMc.children.size

        val masts = ArrayList<Mast>()

        var i = 0
        while (i < count) {
            val dob = mastsMc.getChildAt(i)
            val mast = Mast(dob)
            mast.baseY = dob.y
            // Random start phases keep the masts from swaying in step.
            mast.phase = (Random.nextFloat() * PI * 2).toFloat()
            // Each mast is 1 to 1.25 times the base speed.
            mast.speed = baseSpeed * (1 + Random.nextFloat() / 4)
            masts.add(mast)
            i++
        }

        this.masts = masts.toTypedArray()

        // Runs after masts is filled, so amplitudes and tints reach every mast.
        updateMasts()

        timer.tickEvent.add(tickListener)
    }

    override fun onDispose() {
        // With an empty array, any tick that still arrives does nothing.
        masts = arrayOf()
        timer.setRunning(false)
        timer.tickEvent.remove(tickListener)
    }

    override fun doPlay(value: Boolean) {
        updateTimerState()
    }

    override fun doContextChange(delta: ContextDelta) {
        // Weather changes update amplitude, tint and timer, while a change that is only a light
        // change retints.
        if (delta.allChanged || delta.weatherChanged) {
            updateMasts()
        } else if (delta.lightChanged) {
            updateMastTransforms()
        }
    }
}
