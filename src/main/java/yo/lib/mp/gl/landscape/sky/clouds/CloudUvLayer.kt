/*
 * Turns a scroll speed, viewport size and texture size into wrapped texture offsets for one cloud
 * layer. Each speed or size change recomputes the period of each axis and rebases the stored
 * phase, so the offset at the current time does not jump. advance then converts an elapsed time
 * into a phase in [0,1) per axis. That phase is negated and its axes swapped when the viewport is
 * at least as wide as tall.
 */
package yo.lib.mp.gl.landscape.sky.clouds

import kotlin.math.floor
import rs.core.App
import rs.core.CoreConfig
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.PixiSize

class CloudUvLayer {
    private var textureSize: PixiSize? = null
    private var width = 0
    private var height = 0
    private var scaleX = 0f
    private var scaleY = 0f
    private val speed = Point2(0f, 0f)
    private var velocity = Point2(0f, 0f)
    private var offsetX = 0.0
    private var offsetY = 0.0
    /**
     * Only the first two entries are written; the last two stay 0 and are passed to the shader as
     * they are.
     */
    private val offsets: FloatArray = FloatArray(4)

    fun getOffsets(): FloatArray {
        return offsets
    }

    fun setSpeed(x: Float, y: Float) {
        if (MathUtil.isEqual(speed.data[0], x) && MathUtil.isEqual(speed.data[1], y)) return
        speed.data[0] = x
        speed.data[1] = y
        updateOffsets()
    }

    fun setViewportSize(width: Int, height: Int) {
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        updateOffsets()
    }

    fun setTextureSize(width: Int, height: Int) {
        var textureSize = this.textureSize
        // The first call only stores the size without updateOffsets, so the motion starts once a
        // speed or viewport size is set afterwards.
        if (textureSize == null) {
            this.textureSize = PixiSize(width.toFloat(), height.toFloat())
        } else {
            textureSize.width = width.toFloat()
            textureSize.height = height.toFloat()
            updateOffsets()
        }
    }

    private fun updateOffsets() {
        val textureSize = textureSize ?: return
        val speedX = speed.data[0]
        val speedY = speed.data[1]
        // For a landscape or square viewport, the texture's width and height trade places,
        // matching the rotated UVs built by DoubleBitmapCloudSheet.
        val swap = width >= height
        val applyWidth = (if (swap) textureSize.height else textureSize.width).toInt()
        val applyHeight = (if (swap) textureSize.width else textureSize.height).toInt()
        // The result is the number of milliseconds per full wrap. For example, a 512 px texture
        // side at speed 7.5 gives 512 / 7.5 * 1000 ≈ 68267 ms, and a negative speed gives a
        // negative period, so the scroll runs backwards.
        scaleX = if (speedX == 0f) 0f else applyWidth / speedX * 1000
        scaleY = if (speedY == 0f) 0f else applyHeight / speedY * 1000

        val elapsedMs = (App.getTime().toDouble() / CoreConfig.timeScale).toLong()
        // renormalize without changing motion
        var nuOffsetX = offsetX + if (velocity.data[0] == 0f) 0.0 else elapsedMs.toDouble() / velocity.data[0]
        var nuOffsetY = offsetY + if (velocity.data[1] == 0f) 0.0 else elapsedMs.toDouble() / velocity.data[1]
        // Phase at now is offset + now / velocity. Subtracting now / newScale leaves offset + now
        // / newScale equal to the old phase at this instant, so only the rate changes from here.
        offsetX = nuOffsetX - if (scaleX == 0f) 0.0 else elapsedMs.toDouble() / scaleX
        offsetY = nuOffsetY - if (scaleY == 0f) 0.0 else elapsedMs.toDouble() / scaleY
        velocity = Point2(scaleX, scaleY)

        // flooring happens in advance()
        advance(elapsedMs)
    }

    fun advance(elapsedMs: Long) {
        val swap = width >= height
        var offsetXM = offsetX + if (velocity.data[0] == 0f) 0.0 else elapsedMs.toDouble() / velocity.data[0]
        var offsetYM = offsetY + if (velocity.data[1] == 0f) 0.0 else elapsedMs.toDouble() / velocity.data[1]
        // Subtracting the floor wraps negatives too: -0.3 becomes 0.7. This keeps the phase in
        // [0,1) for either direction.
        offsetXM -= floor(offsetXM)
        offsetYM -= floor(offsetYM)
        val offset0 = offsetXM.toFloat()
        val offset1 = offsetYM.toFloat()
        // When swapped, the shader's first offset takes the y phase, because the texture lies
        // rotated across a landscape view.
        offsets[0] = if (swap) -offset1 else -offset0
        offsets[1] = if (swap) -offset0 else -offset1
    }

}
