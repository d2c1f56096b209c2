/*
 * Holds the drawable layers of the water: a colour quad and a reflection box, both made in init,
 * plus optional snow and moon wave sheets attached through their setters. Each attached sheet
 * takes its enabled state from the layer's active state and its clock from the validated state,
 * and both follow later changes. On validate the quad and reflection box are sized to the layer,
 * and both sheets are placed at its bottom edge.
 */
package yo.lib.mp.gl.landscape.parts.water.animated

import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Quad

class WaterLayer: LayoutBox() {
    var snowWaves: WaveSheet? = null
        set(value) {
            if (field == value) return
            field?.let {
                removeChild(it)
                it.dispose()
            }
            field = value
            if (value != null) {
                value.isEnabled = isActive()
                value.clockRunning = isValidated()
                addChild(value)
                invalidate()
            }
        }

    var moonWaves: WaveSheet? = null
        set(value) {
            if (field == value) return
            field?.let { if (it.parent == this) removeChild(it) }
            field = value
            value?.let {
                addChild(it)
                it.isEnabled = this.isActive()
                it.clockRunning = isValidated()
            }
        }

    val colorSheet = Quad()
    val reflection = LayoutBox()

    init {
        colorSheet.color = 0x007da8
        colorSheet.name = "color_sheet_mc"
        addChild(colorSheet)
        reflection.name = "reflection"
        addChild(reflection)
    }

    /**
     * Can be called with an object from anywhere in the scene.
     */
    fun addToReflection(dob: DisplayObject) {
        // Keep the object's on-screen position when moving it into the reflection layer
        val local = globalToLocal(dob.localToGlobal(Point2(0f, 0f)))
        dob.x = local.data[0]
        dob.y = local.data[1]
        reflection.addChild(dob)
    }

    override fun doDispose() {
        val snowWaves = this.snowWaves
        if (snowWaves != null && !snowWaves.isDisposed) {
            snowWaves.dispose()
            this.snowWaves = null
        }
        val moonWaves = this.moonWaves
        // Disposed here explicitly because the moonWaves setter does not dispose it.
        if (moonWaves != null) {
            if (!moonWaves.isDisposed) moonWaves.dispose()
            this.moonWaves = null
        }
        super.doDispose()
    }

    override fun onValidatedChanged(value: Boolean) {
        snowWaves?.clockRunning = value
        moonWaves?.clockRunning = value
    }

    override fun onActiveChanged(value: Boolean) {
        snowWaves?.isEnabled = value
        moonWaves?.isEnabled = value
    }

    override fun onValidate() {
        colorSheet.setSize(width, height)
        reflection.setBounds(0f, 0f, width, height)
        // Wave sheets hang from the bottom edge of the layer.
        snowWaves?.y = height
        moonWaves?.y = height
    }
}
