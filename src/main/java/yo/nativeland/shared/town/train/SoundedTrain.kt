/*
 * Adds engine and horn sound to a train car, with subclasses supplying the loop file, horn name,
 * horn interval and peak volume. The loop is created on first use and follows isPlay. While the
 * train moves, each tick pans the loop by its screen x and scales the volume by speed and by how
 * far the train is inside the view. On init one train in five gets a stop position at mid-view,
 * and the horn sounds once the train passes it; pressing the car also sounds the horn.
 */
package yo.nativeland.shared.town.train

import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import rs.core.MathUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.sound.Sound
import rs.lib.mp.sound.SoundFactory
import yo.lib.mp.gl.landscape.core.LandscapeView

abstract class SoundedTrain(
    train: Train,
    landscapeView: LandscapeView,
    dob: DisplayObject
) : TrainCar(train, landscapeView, dob) {
    protected abstract val engineLoopSoundName: String
    protected abstract val hornSoundName: String
    protected abstract val hornInterval: Float
    protected abstract val maxVolume: Float
    /**
     * checkNotNull throws if the renderer has no sound manager; creation happens on first access,
     * from isPlay, tick or doDispose.
     */
    private val sound: Sound by lazy {
        val sound = SoundFactory.create(checkNotNull(landscapeView.getRenderer().soundManager), engineLoopSoundName)
        sound.setVolume(maxVolume)
        sound
    }
    private val speedVolume: Float
        get() {
            // Volume ramps from 0 to 1 as vx goes from 0 to 0.2 × pixel ratio; at ratio 2, a vx of
            // 0.2 gives 0.5.
            val d = landscapeView.getPixelRatio() * 0.2f
            return MathUtil.interpolate(train.vx, 0f, d, 0f, 1f)
        }
    /**
     * NaN means no stop is pending.
     */
    private var stopPosition = Float.NaN

    private fun playSound() {
        train.playSound(hornSoundName, hornInterval)
    }

    override var isPlay: Boolean
        get() = super.isPlay
        set(value) {
            super.isPlay = value
            // Pan and volume are set before unpausing, so playback starts with them.
            if (value) updateSoundPosition()
            sound.isPaused = !value
            if (value) {
                sound.play()
            }
        }

    // Pans the engine sound by screen position and fades it out beyond the view edges.
    private fun updateSoundPosition(): Float {
        val x = train.screenX
        // Screen x maps to a pan from -1 to 1: x 0 gives -1, mid-view gives 0, and full width
        // gives 1, clamped beyond that.
        val position = x / landscapeView.width * 2 - 1
        sound.pan = min(1f, max(-1f, position))
        val f2 = maxVolume * speedVolume
        val trainX = train.x
        // b ramps from 0 up to speed-scaled volume as train.x goes from -offsetX to 0; the next
        // step fades from b to 0 between the view width and width plus offsetX.
        val b = MathUtil.interpolate(trainX, 0 - train.getOffsetX(), 0f, 0f, f2)
        val viewWidth = landscapeView.width
        val volume = MathUtil.interpolate(trainX, viewWidth, viewWidth + train.getOffsetX(), b, 0f)
        sound.volume = volume
        return trainX
    }

    override fun doDispose() {
        super.doDispose()
        sound.dispose()
    }

    override fun onInit() {
        super.onInit()
        if (Random.nextFloat() < 0.2) {
            stopPosition = landscapeView.width / 2f
        }
    }

    override fun tick(dt: Long) {
        updateSoundPosition()

        val trainX = train.x
        // The product turns positive once the train passes the stop in its direction of travel, so
        // the horn plays once and the stop is cleared.
        if (!stopPosition.isNaN() && ((trainX - stopPosition) * train.directionSign > 0)) {
            stopPosition = Float.NaN
            playSound()
        }

        super.tick(dt)
    }

    override fun onPressed() {
        playSound()
    }
}
