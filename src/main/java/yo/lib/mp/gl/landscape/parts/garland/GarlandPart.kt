package yo.lib.mp.gl.landscape.parts.garland

import rs.lib.mp.color.ColorUtil
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class GarlandPart : LandscapePart {
    private var garland: GarlandController? = null
    private var colorTransform: FloatArray = ColorUtil.createColorTransform()

    @JvmField
    var periodOverride: Int = -1

    @JvmField
    var thresholdOverride = Float.NaN

    @JvmField
    var flickerOverride = Float.NaN
    private var dimOverride: Float = 1f
    private var intensityOverride: Float = 1f
    private var styleOverride: Int = 1

    constructor(name: String?) : super(name) {
        // This call does nothing for the colour, since the garland does not exist yet.
        setDistance(1000f)
    }

    private fun updateColorTransform() {
        val garland = this.garland ?: return
        context.findColorTransform(colorTransform, getDistanceMeters(), "light")
        val isNight = context.sky.isNight()
        // The night flag counts as colour-ready, so outside debug builds the garland shows only at
        // night.
        garland.setColorTransform(colorTransform, isNight)
    }

    override fun onDispose() {
        garland?.dispose()
        garland = null
    }

    override fun setDistance(value: Float) {
        super.setDistance(value)
        updateColorTransform()
    }

    override fun doContextChange(delta: ContextDelta) {
        // Only light-related context changes affect the colour.
        if (!delta.allChanged && !delta.lightChanged) return
        updateColorTransform()
    }

    override fun setEnabled(b: Boolean) {
        // Calls made before doAttach creates the garland are dropped.
        val garland = this.garland ?: return
        garland.setEnabled(b)
    }


    override fun getDistanceMeters(): Float {
        return super.getDistanceMeters()
    }

    fun setIntensity(intensity: Float) {
        // Before creation, the value is stored for doAttach. Afterwards it reaches only bulbs built
        // later, since a bulb reads intensity once at construction.
        val garland = this.garland
        if (garland != null) {
            garland.intensity = intensity
            return
        }

        this.intensityOverride = intensity
    }

    fun setStyle(style: Int) {
        // Before creation, the value is stored and applied in doAttach.
        val garland = this.garland
        if (garland != null) {
            garland.setStyle(style)
            return
        }

        this.styleOverride = style
    }

    override fun doAttach() {
        // Without a dob, no garland is created, and all later calls stay no-ops; a later attach
        // keeps the garland made at the first.
        if (this.dob == null || this.garland != null) return
        var garland = GarlandController(container, context.renderer.ticker)
        garland.setMonitor(context.monitor)
        garland.setEnabled(isEnabled)
        garland.setDimFactor(dimOverride)
        garland.intensity = intensityOverride
        garland.setStyle(styleOverride)

        // -1 and NaN mean no override, so the controller defaults stay: a period of 3500, a
        // threshold of 0.5 and a flicker amount of 1.
        if (this.periodOverride != -1) {
            garland.period = periodOverride.toFloat()
        }

        if (!this.thresholdOverride.isNaN()) {
            garland.threshold = this.thresholdOverride
        }

        if (!this.flickerOverride.isNaN()) {
            garland.flickerAmount = this.flickerOverride
        }

        this.garland = garland
        // Applying the colour also triggers the first visibility check.
        updateColorTransform()
    }


}
