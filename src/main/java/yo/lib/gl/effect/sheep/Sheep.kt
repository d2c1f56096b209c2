package yo.lib.gl.effect.sheep

import kotlin.random.Random
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A grazing sheep drawn with the shape's texture. It stands for a while, then walks a few steps
 * to the left or right, turning back where the next step would leave its flock's area.
 */
class Sheep(private val flock: SheepFlock, view: LandscapeView, shape: TextureBitmap) :
    LandscapeActor(view, copyOf(shape)) {
    private var walking = false
    private var remainingMs = 0L

    /**
     * Puts the sheep at a screen point of its container, on the ground at the depth of that point.
     */
    fun placeAt(screenX: Float, screenY: Float) {
        val proj = projector
        if (proj != null) worldZ = proj.getDepthScale(screenY)
        worldX = screenX
        worldY = if (proj != null) 0f else screenY
        direction = if (Random.nextBoolean()) 1 else 2
        remainingMs = randomGrazeMs()
    }

    override fun tick(deltaTime: Long) {
        super.tick(deltaTime)
        remainingMs -= deltaTime
        if (remainingMs <= 0) {
            walking = !walking
            if (walking) direction = if (Random.nextBoolean()) 1 else 2
            remainingMs = if (walking) 1000L + Random.nextLong(2000L) else randomGrazeMs()
        }
        if (!walking) return
        val x = screenX + directionSign * WALK_SPEED * deltaTime * flock.vectorScale
        val scale = flock.vectorScale.toDouble()
        if (flock.area.contains(x / scale, getScreenY() / scale)) {
            screenX = x
        } else {
            direction = 3 - direction
        }
    }

    companion object {
        private const val WALK_SPEED = 0.01f

        private fun randomGrazeMs(): Long = 3000L + Random.nextLong(10000L)

        private fun copyOf(shape: TextureBitmap): TextureBitmap {
            val copy = TextureBitmap(shape.requireRegion())
            copy.setSourceIndex(shape.resolveSourceIndex())
            return copy
        }
    }
}
