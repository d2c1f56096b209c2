/*
 * Base class for rain sheet display objects. It holds wind speed, play state, intensity and a size
 * measured as the diagonal. Mesh building and uniform updates are left to subclasses. Any real
 * change to intensity or diagonal calls updateUniforms, and a switch from hidden to visible calls
 * buildMesh.
 */
package yo.lib.mp.gl.landscape.cover

import kotlin.math.sqrt
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.MpTexture

abstract class RainSheetBase(protected val texture: MpTexture) : GlDisplayObject() {
    /**
     * Set by setSize. For example, 300x400 gives a diagonal of 500.
     */
    protected var diagonal = 0
        private set
    var windSpeed = 0f
    var isPlay = false
    /**
     * Starts true to match the initial visibility, so only real transitions reach onShown.
     */
    private var visibleFlag: Boolean = true
    var intensity: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            onChanged()
        }

    protected var scale2 = 1f

    override var isVisible: Boolean
        get() = super.isVisible
        set(visible) {
            if (visibleFlag == visible) return
            visibleFlag = visible
            super.isVisible = visible
            if (visible) {
                onShown()
            }
        }

    fun setSize(width: Int, height: Int) {
        val diagonal = sqrt((width * width + height * height).toDouble()).toInt()
        if (this.diagonal == diagonal) return
        this.diagonal = diagonal
        onChanged()
    }

    private fun onShown() {
        buildMesh()
    }

    private fun onChanged() {
        updateUniforms()
    }

    protected abstract fun buildMesh()

    protected abstract fun updateUniforms()

    companion object {
        // Smears the highest set bit of i-1 into every lower bit, then adds one. For 100: 99
        // becomes 127, which gives 128. An exact power stays the same, so 64 goes to 63 and back
        // to 64. An input of 0 returns 0.
        fun roundUpToPowerOfTwo(i: Int): Int {
            var i = i
            i--
            i = i or (i shr 1)
            i = i or (i shr 2)
            i = i or (i shr 4)
            i = i or (i shr 8)
            i = i or (i shr 16)
            return i + 1
        }
    }
}
