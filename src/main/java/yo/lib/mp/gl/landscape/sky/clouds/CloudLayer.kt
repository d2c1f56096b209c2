/*
 * Draws a strip of cloud sprites along the bottom of the sky area and keeps it matched to the sky
 * model. Model and activation changes go through updateColors, which decides visibility from the
 * weather's clouds and cloudsArea values and invalidates; applyLayout then rebuilds the strip with
 * populate(xOffset) and recolors it. xOffset is both the layout seed and the hidden marker: it is
 * NaN while the layer is hidden, so the next visible update picks a new one.
 */
package yo.lib.mp.gl.landscape.sky.clouds

import rs.core.event.DeltaEvent
import rs.core.random.IndexPicker
import rs.core.random.RandomUtils
import rs.core.random.SeededRandom
import rs.core.time.TimeUtil
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TextFormat
import yo.lib.mp.gl.landscape.sky.SkyBase
import yo.lib.mp.gl.landscape.sky.SkyChild
import yo.lib.mp.gl.landscape.sky.model.SkyModelState

class CloudLayer(sky: SkyBase, private val atlas: TextFormat) : SkyChild(sky) {
    private var xOffset = 0f

    /**
     * Built on first access; every populate call rearranges and re-adds these same bitmap
     * instances rather than creating new ones.
     */
    private val lazySprites: Array<TextureBitmap> by lazy { loadSprites() }

    private val cloudContainer = DisplayObjectContainer()

    private var baseColor = 0xffffff

    private var shadowColor = 0xffffff

    companion object {
        private val spriteNames = arrayOf("a1", "b", "c", "c2", "j")
    }

    /**
     * Each sprite is pivoted at its center so the mirroring and rotation in populate turn it about
     * its middle.
     */
    private fun loadSprites(): Array<TextureBitmap> {
        val length = spriteNames.size
        val list = arrayListOf<TextureBitmap>()
        for (i in 0 until length) {
            val sprite = TextureBitmap(atlas.getTexture(spriteNames[i]))
            sprite.pivotX = sprite.width / 2f
            sprite.pivotY = sprite.height / 2f
            list.add(sprite)
        }
        return list.toTypedArray()
    }

    private fun getSprites(): Array<TextureBitmap> {
        return lazySprites
    }

    private fun applyColors(v: TextureBitmap) {
        // One pair of vertices gets mix ratio 1, the other pair 0; the pairs swap when the sprite is flipped vertically
        val flip = v.scaleY < 0f
        val leftTop = if (flip) 2 else 0
        val rightTop = if (flip) 3 else 1
        val leftBottom = if (flip) 0 else 2
        val rightBottom = if (flip) 1 else 3
        val stage = checkNotNull(this.stage)
        val transform = ColorUtil.createColorTransform()
        // Ratio 1 on one vertex pair and 0 on the other gives a vertical blend between baseColor
        // and shadowColor across the sprite.
        ColorUtil.setMixedColor(transform, baseColor, shadowColor, 1f)
        v.writeColorTransform(leftTop, transform)
        v.writeColorTransform(rightTop, transform)
        ColorUtil.setMixedColor(transform, baseColor, shadowColor, 0f)
        v.writeColorTransform(leftBottom, transform)
        v.writeColorTransform(rightBottom, transform)
    }

    private fun updateColors() {
        val weather = skyModel.moment.weather
        val sky = weather.sky
        val cloudsName = sky.clouds.value
        val cloudsAreaName = sky.cloudsArea.value
        // Clouds show when the main cloud value is one of these three names, or when the
        // cloudsArea value is and coverage is not exactly 1.
        var visible = "fair" == cloudsName || "partlyCloudy" == cloudsName || "mostlyCloudy" == cloudsName
        if (weather.sky.getCoverage() != 1f && ("fair" == cloudsAreaName || "partlyCloudy" == cloudsAreaName || ("mostlyCloudy" == cloudsAreaName))) {
            visible = true
        }
        cloudContainer.isVisible = visible
        if (!visible) {
            xOffset = Float.NaN
            return
        }
        // A new offset is seeded from the current time once the clouds reappear
        if (xOffset.isNaN()) {
            val seed = skyModel.moment.clock.getGmt()
            // The result becomes the populate seed on the next layout, so the arrangement stays
            // fixed until the clouds hide and reappear.
            xOffset = (RandomUtils.seededFloat(seed, 15f) + TimeUtil.getMillis(seed) % 1000 / 1000) / 2
            invalidate()
            return
        }
        invalidate()
    }

    private fun updateSpriteColors() {
        baseColor = landscapeContext.sky.color
        shadowColor = landscapeContext.fog.getSkyFogArgb(4500f)
        val size = cloudContainer.children.size
        for (i in 0 until size) {
            val child = cloudContainer.getChildAt(i)
            applyColors(child as TextureBitmap)
        }
    }

    /**
     * Full-state or weather changes recompute visibility; a light-only change just relayouts so
     * colors and alpha follow the light.
     */
    override fun onModelChanged(event: DeltaEvent) {
        val skyState = event.delta as SkyModelState
        val delta = skyState.contextDelta
        if (skyState.all) {
            updateColors()
            return
        }
        if (delta != null) {
            if (delta.allChanged || delta.weatherChanged) {
                updateColors()
                return
            }
            if (delta.lightChanged) {
                invalidate()
            }
        }
    }

    /**
     * Lays sprites left to right from x = 0, each scaled by 1 to 1.4, maybe mirrored on either
     * axis, tilted by up to 10 degrees either way, and raised 20 to 60 units above resting on the
     * bottom edge. Both the SeededRandom and the IndexPicker take the seed, so the same seed
     * yields the same layout. The loop stops once x passes the layer width.
     */
    fun populate(seed: Float) {
        cloudContainer.removeChildren()
        val random = SeededRandom(seed.toBits().toLong())
        val sprites = getSprites()
        val spriteCount = sprites.size
        val spriteIndexPicker = IndexPicker(spriteCount, spriteCount, spriteCount, seed)
        var x = 0f
        for (i in 0 until spriteCount) {
            val cloud = sprites[spriteIndexPicker.next()]
            val scaleFactor = (1 + random.nextFloat() * 0.4).toFloat()
            cloud.scaleX = scaleFactor
            cloud.scaleY = scaleFactor
            val flipX = random.nextFloat() > 0.5
            val flipY = random.nextFloat() > 0.5
            if (flipX) cloud.scaleX = -cloud.scaleX
            if (flipY) cloud.scaleY = -cloud.scaleY
            cloud.rotation = ((random.nextFloat() * 20 - 10) * kotlin.math.PI / 180).toFloat()
            // The gap is (r - 0.2) times this sprite's width: r = 0.1 overlaps the previous sprite
            // by a tenth of a width, r = 0.7 leaves half a width of space.
            x += ((random.nextFloat() - 0.2) * cloud.width).toFloat()
            if (x > width) break
            cloud.x = cloud.width / 2 + x
            val yOffset = -20 - random.nextFloat() * 40
            cloud.y = height - cloud.height / 2 + yOffset
            cloudContainer.addChild(cloud)
            x += cloud.width
            if (x > width) break
        }
    }

    override fun onActiveChanged(value: Boolean) {
        if (!value) return
        updateColors()
    }

    /**
     * populate must run first so updateSpriteColors colors the sprites now in the container.
     */
    override fun applyLayout() {
        populate(xOffset)
        updateSpriteColors()
        // Brightness 0 gives alpha 0.2, brightness 1 gives 1, and 0.5 gives 0.6.
        cloudContainer.alpha = 0.2f + 0.8f * landscapeContext.sky.brightness
    }

    init {
        addChild(cloudContainer)
    }
}
