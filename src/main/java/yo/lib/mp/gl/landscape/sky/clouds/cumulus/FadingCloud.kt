/*
 * Overlays one figure frame on a cloud and animates it from a 66 ms timer. Each tick measures the
 * time since construction, crossfades figure and cloud, scales the figure to the cloud's height
 * and sways it. The figure fades in over 2 s while the cloud sprite fades out, holds until 30 s,
 * fades back over the next 2 s and then disposes itself. Disposal stops the timer and clears the
 * cloud's reference, so the cloud can take a new figure.
 */
package yo.lib.mp.gl.landscape.sky.clouds.cumulus

import rs.core.App
import rs.core.MathUtil
import rs.core.event.ObjectEventListener
import rs.core.service.CrashReporter
import rs.core.time.RsTimer
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.FrameSequenceTexture
import kotlin.math.PI
import kotlin.math.sin

class FadingCloud(cloud: Cloud, clipSet: FrameSequenceTexture) : DisplayObjectContainer() {
    private val cloud: Cloud = cloud
    private val clipSet: FrameSequenceTexture = clipSet
    private var flipX = false
    private var flipY = false
    private val figureTransform = ColorUtil.createColorTransform()
    private val fadeStartMs = 30000f
    private val baseWidth: Float
    private val baseHeight: Float
    private var swayAmplitude: Float
    private val ticker = RsTimer(66L)
    private var elapsedMs: Long = -1
    private val tickListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            updatePosition()
        }
    }
    private var startTime: Long

    init {
        ticker.tickEvent.add(tickListener)
        addChild(clipSet)
        baseWidth = clipSet.width / clipSet.scaleX
        baseHeight = clipSet.height / clipSet.scaleY
        // Sway amplitude in degrees is speed / 20 with speed floored at 40, so at least 2 degrees;
        // speed 100 gives 5.
        val f = cloud.getSpeed().let { if (it < 40f) 40f else it }
        swayAmplitude = f / 20
        ticker.start()
        startTime = App.currentTimeMs()
    }

    private fun updatePosition() {
        if (isDisposed) return
        elapsedMs = App.currentTimeMs() - startTime
        updateAlpha()
        val scaleX: Float = if (flipX) -1f else 1f
        val scaleY: Float = if (flipY) -1f else 1f
        // Scale follows the cloud sprite's height relative to the figure's unscaled height, and
        // each flip applies as a sign.
        val s = cloud.sprite.height / baseHeight
        this.scaleX = scaleX * s
        this.scaleY = scaleY * s
        pivotX = baseWidth / 2
        pivotY = baseHeight / 2
        val x = baseWidth / 2
        val y = baseHeight / 2
        // The tilt repeats about every 6.3 s, and the vertical bob of 2 units either way moves at
        // twice that rate.
        rotation = ((swayAmplitude * sin((elapsedMs / 1000f).toDouble())).toFloat() * PI / 180f).toFloat()
        val zy = y + (2f * sin((elapsedMs * 2f / 1000f).toDouble())).toFloat()
        this.x = x; this.y = zy
    }

    override fun doDispose() {
        ticker.stop()
        ticker.tickEvent.remove(tickListener)
        // Clearing this lets spawnCloud attach a new figure to the cloud.
        cloud.setFadingCloud(null)
    }

    fun getClipSet(): FrameSequenceTexture {
        return clipSet
    }

    // Fades in over the first 2 s, holds, then fades back to the cloud and disposes itself
    fun updateAlpha() {
        if (elapsedMs < 2000L) {
            clipSet.isVisible = true
            var alpha = MathUtil.map(elapsedMs.toFloat(), 0f, 2000f, 0f, 1f)
            clipSet.alpha = alpha
            cloud.sprite.alpha = 1 - alpha
            return
        }

        if (elapsedMs > fadeStartMs) {
            if (elapsedMs - fadeStartMs < 2000f) {
                // At 31 s the figure's alpha is 0.5 and the cloud's is 0.5.
                val alpha = MathUtil.map((elapsedMs - fadeStartMs).toFloat(), 0f, 2000f, 0f, 1f)
                clipSet.alpha = 1 - alpha
                cloud.sprite.alpha = alpha
            } else {
                cloud.sprite.alpha = 1f
                CrashReporter.logValue("disposed", isDisposed)

                if (!isDisposed) {
                    dispose()
                }
            }
            return
        }
        clipSet.setColorTransform(figureTransform)
        // Between 2 s and 30 s the cloud sprite stays fully hidden behind the figure.
        cloud.sprite.alpha = 0f
    }

    fun setFlipX(value: Boolean) {
        flipX = value
    }
}
