/*
 * Base class for snow overlay sheets. It holds a size measured as the diagonal, a wind scale, a
 * play flag, a precipitation type, an intensity and an RGBA color. Any real change to type,
 * intensity or diagonal calls releaseBuffers, so subclasses rebuild their geometry.
 */
package yo.lib.mp.gl.landscape.cover

import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.MpTexture
import kotlin.math.sqrt

abstract class SnowSheetBase(val texture: MpTexture) : GlDisplayObject() {
    protected var diagonal = 0
        private set
    /**
     * SnowBox writes the wind speed here.
     */
    override var scale = 0f
    var isPlay = false

    var type = "snow"
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var intensity = 1f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    protected fun invalidate() {
        releaseBuffers()
    }

    /**
     * For example, 300x400 gives a diagonal of 500. An unchanged diagonal skips invalidation.
     */
    fun setSize(width: Int, height: Int) {
        val diagonal = sqrt((width * width + height * height).toDouble()).toInt()
        if (this.diagonal == diagonal) return
        this.diagonal = diagonal
        invalidate()
    }

    protected abstract fun releaseBuffers()

    /**
     * Starts as opaque white. SnowBox overwrites only the first three entries.
     */
    val color4 = floatArrayOf(1f, 1f, 1f, 1f)

    companion object {
    }
}
