package yo.lib.mp.gl.landscape.sky.clouds.cumulus

import kotlin.math.roundToInt
import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.TextFormat
import rs.lib.mp.pixi.TextureBitmap

/**
 * A band of cumulus clouds drifting sideways with the wind. The weather gives two conditions, each
 * with a cloud size (min) and a coverage (max); scale moves between the first and the second. The
 * coverage decides how many of the count clouds show, the size how large they are.
 */
class CloudField(private val atlas: TextFormat, private val cloudType: String, private val count: Int) : LayoutBox() {
    private val clouds = ArrayList<Cloud>()
    private var speedMin = 1f
    private var speedMax = 4000f
    private var sizeRange = FloatRange(1f, 1f)
    private var primaryMin = 0f
    private var primaryMax = 0f
    private var secondaryMin = 0f
    private var secondaryMax = 0f
    private var mix = 0f
    private var windSpeed = 0f
    private var lastTime = -1L

    fun getClouds(): List<Cloud> = clouds

    fun setSpeedLimits(min: Float, max: Float) {
        speedMin = min
        speedMax = max
    }

    fun setSizeRange(value: FloatRange) {
        sizeRange = value
    }

    fun setPrimaryMin(value: Float) {
        primaryMin = value
    }

    fun setPrimaryMax(value: Float) {
        primaryMax = value
    }

    fun setSecondaryMin(value: Float) {
        secondaryMin = value
    }

    fun setSecondaryMax(value: Float) {
        secondaryMax = value
    }

    /**
     * How far the field has moved from the first condition to the second (0..1); the field itself
     * is not scaled.
     */
    override var scale: Float
        get() = mix
        set(value) {
            mix = value
            invalidate()
        }

    fun setWindSpeed(value: Float) {
        windSpeed = value
    }

    /**
     * Moves the clouds on to time (ms) while playing (isPlay); a cloud that leaves one side comes
     * back on the other. A pause is not caught up.
     */
    fun tick(time: Long) {
        val last = lastTime
        lastTime = if (isPlay) time else -1L
        if (!isPlay || last == -1L || clouds.isEmpty()) return
        val dt = (time - last) / 1000f
        val w = width
        for (cloud in clouds) {
            var x = cloud.x + cloud.getSpeed() * windSpeed * dt
            val cw = cloud.sprite.width
            if (x > w) x = -cw else if (x < -cw) x = w
            cloud.x = x
        }
    }

    override fun onValidate() {
        if (clouds.isEmpty()) createClouds()
        val coverage = primaryMax + (secondaryMax - primaryMax) * mix
        val size = primaryMin + (secondaryMin - primaryMin) * mix
        val shown = (count * coverage.coerceIn(0f, 1f)).roundToInt()
        val h = height
        for (i in clouds.indices) {
            val cloud = clouds[i]
            cloud.isVisible = i < shown && size > 0f
            val s = size / 10f * (sizeRange.min + (sizeRange.max - sizeRange.min) * i / count) / sizeRange.max
            cloud.scaleX = s
            cloud.scaleY = s
            cloud.y = h * (0.1f + 0.6f * i / count)
        }
    }

    private fun createClouds() {
        val textures = atlas.getTextures(cloudType)
        for (i in 0 until count) {
            val sprite = TextureBitmap(textures[i % textures.size])
            val speed = RandomUtils.randomFloat(speedMin, speedMin + (speedMax - speedMin) / 1000f)
            val cloud = Cloud(sprite, speed)
            cloud.x = width * i / count
            clouds.add(cloud)
            addChild(cloud)
        }
    }
}
