/*
 * Animates a water surface for a landscape part, layered from a colour sheet, an optional ice
 * layer, a reflection box and optional snow and moon wave sheets. doInit builds the WaterLayer,
 * lets the subclass fill it, then runs updateAll. updateAll runs again on context changes to
 * weather, light or everything, and on sky-model changes to all or size. updateAll first asks the
 * subclass for parameters, then places the moon waves, then recolours every layer from
 * temperature, wind, fog, sky light and precipitation. The bounds, the ice policy, the fixed level
 * and the colour scale are stored and only take effect on the next updateAll.
 */
package yo.lib.mp.gl.landscape.parts.water.animated

import kotlin.math.abs
import rs.core.MathUtil
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.color.ColorInterpolator
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.RgbUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.sky.model.SkyModelState

abstract class AnimatedWaterPart(name: String?, id: String?): LandscapePart(name, id) {
    lateinit var water: WaterLayer
        protected set
    private var lowerBound = 0f
    private var upperBound = 0f
    private var iceLayer: DisplayObject? = null
    protected var autoUpdate = true
    private var colorScale: ColorInterpolator = WaterColor.MURKY
    private var fixedLevel = Float.NaN
    private var icePolicy = IcePolicy.TEMPERATURE
    /**
     * Whether the moon is reflected: subclasses make the moon-waves sheet only when true.
     */
    var hasReflection = true

    /**
     * Re-runs the full update when the sky model reports a full or a size change; it is added in
     * doInit and removed in onDispose.
     */
    private val skyModelListener = object: ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as SkyModelState
            if (delta.all || delta.size) updateAll()
        }
    }

    enum class IcePolicy {
        WINTER,
        TEMPERATURE,
    }

    companion object

    protected abstract fun createWaterLayers()

    /**
     * Builds a new sheet on the shared wave texture with the same wave and perspective settings as
     * s. It throws if that texture is not loaded yet. Colour and sheet width are not copied.
     */
    fun cloneWaveSheet(s: WaveSheet): WaveSheet {
        val texture = checkNotNull(YoStage.instance.sceneController.waveTextureTask.texture)
        val sheet = WaveSheet(texture)
        sheet.name = "moonWaves_mc"
        sheet.amplitude = s.amplitude
        sheet.periodMs = s.periodMs
        sheet.waveShiftDiameter = s.waveShiftDiameter
        sheet.verticalSpan = s.verticalSpan
        sheet.perspective = s.perspective
        sheet.topOffset = s.topOffset
        sheet.farDistance = s.farDistance
        sheet.density = s.density
        return sheet
    }

    /**
     * TEMPERATURE treats a NaN temperature as no ice; WINTER ignores temperature and looks only at
     * the season id.
     */
    private fun isIceActive(): Boolean {
        return when (icePolicy) {
            IcePolicy.WINTER -> getContext().momentEvent.getSeasonId() == "winter"
            IcePolicy.TEMPERATURE -> {
                val temp = getContext().weather.temperature.value
                !temp.isNaN() && temp < -2f
            }
            else -> throw IllegalStateException("Unexpected icePolicy=$icePolicy")
        }
    }

    protected abstract fun layoutMoonWaves(waves: WaveSheet)

    /**
     * Midpoint of the bounds, e.g. lower 100 and upper 300 give 200; used as the height for
     * colour-transform lookups.
     */
    private fun getMidValue(): Float {
        return lowerBound + (upperBound - lowerBound) / 2
    }

    /**
     * updateParameters runs first so the subclass can set bounds, level and colour scale before
     * anything is recoloured.
     */
    private fun updateAll() {
        updateParameters()
        updateMoonWaves()
        updateWaterLayers()
    }

    private fun updateWaterLayers() {
        val temp = getContext().weather.temperature.value
        val wind = getContext().windSpeed
        val midValue = getMidValue()
        var isIce = isIceActive()

        // The ice layer is optional: it is looked up by the child name "ice" in doInit and may be
        // null.
        val iceLayer = this.iceLayer
        if (iceLayer != null) {
            iceLayer.isVisible = isIce
            val ct = iceLayer.requestColorTransform()
            getContext().findColorTransform(ct, midValue)
            iceLayer.applyColorTransform()
        }

        // The colour sheet is hidden only while ice is active and an ice layer exists to cover it.
        // This must be set before updateColors, which returns early when the sheet is hidden.
        water.colorSheet.isVisible = !isIce || this.iceLayer == null
        updateSnowWaves(midValue, temp)
        updateColors(temp, wind)
        updateReflection(midValue, temp, wind)
    }

    private fun updateMoonWaves() {
        // Does nothing for parts whose subclass made no moon-waves sheet.
        val moonWaves = water.moonWaves ?: return
        val moon = getLandscapeView().getSkyModel()
        val altitude = getContext().weatherMoment.sunMoonState.moonPosition.elevation
        val p = Point2()
        moon.getMoonPosition(p)
        // When the moon is below the horizon, its point on the horizon is used instead.
        if (altitude <= 0.0) p.data[1] = moon.getSunYForElevation(0.0)
        // The moon point goes from landscape-container space to global space here, and into water
        // space further down.
        getLandscapeView().getContainer().localToGlobal(p, p)

        // A moon that is hidden behind the land also hides its waves.
        if (getLandscapeView().getAlphaAtPoint(p.data[0], p.data[1]) >= 1f) {
            moonWaves.isVisible = false
            return
        }

        water.globalToLocal(p, p)
        val x = p.data[0]
        // This is true when the temperature is above -2 or is NaN; with the sky check below, the
        // waves show only in mild weather and while the sky is neither mostly cloudy nor overcast.
        var isIce = !getContext().weather.temperature.value.let { it <= -2f }
        val skyDescription = getContext().weather.sky.clouds.value
        val sky2 = skyDescription != "mostlyCloudy" && skyDescription != "overcast"
        isIce = isIce && sky2
        moonWaves.isVisible = isIce
        if (isIce) {
            // Only the horizontal position follows the moon; the subclass lays out the rest.
            moonWaves.x = x
            layoutMoonWaves(moonWaves)
            ColorUtil.applyLight(moonWaves.baseColor, 0xffffff, 0)
            moonWaves.updateColor()
        }
    }

    private fun updateReflection(midValue: Float, temp: Float, wind: Float) {
        // A set fixed level replaces the midpoint; NaN means none is set.
        val value = if (fixedLevel.isNaN()) midValue else fixedLevel

        // When freezing, both alpha ends passed in are 0.2. Otherwise the wind speed range 4 to 10
        // is passed with alpha ends 1 and 0, so stronger wind fades the reflection.
        val alpha = if (!temp.isNaN() && temp < -2) {
            MathUtil.interpolate(temp, -10f, -2f, .2f, .2f)
        } else {
            MathUtil.interpolate(abs(wind), 4f, 10f, 1f, 0f)
        }

        val ct = ColorUtil.createColorTransform()
        getContext().findColorTransform(ct, value)
        // Index 3 is the alpha multiplier of a colour transform.
        ct[3] = alpha
        DisplayUtils.setColorTransform(water.reflection, ct)
    }

    private fun updateColors(temp: Float, wind: Float) {
        // Skipped while ice covers the water; the ice layer carries the colour then.
        if (!water.colorSheet.isVisible) return

        // iceMix is only 0 or 1. A known temperature is also required here, so with the WINTER
        // policy and a NaN temperature the water is not whitened.
        val iceMix = if (!temp.isNaN() && isIceActive()) 1f else 0f
        val rgb = colorScale.interpolate(abs(wind))

        var waterColor = RgbUtil.applyLight(if (iceMix != 0f) ColorUtil.interpolate(rgb, 0xffffff, iceMix) else rgb, getContext().sky.lightColor)
        var airColor = getContext().fog.fogColor

        // Snow whitens the water and the air in proportion to its intensity.
        val precipitation = getContext().weather.sky.precipitation
        if (precipitation.isSnow()) {
            val snowColor = precipitation.getIntensityValue()
            waterColor = ColorUtil.interpolate(waterColor, 0xffffff, snowColor)
            airColor = ColorUtil.interpolate(airColor, 0xffffff, snowColor)
        }

        // Each edge mixes water colour into fog colour by the fog amount at its own bound, so
        // lower and upper edges can differ.
        val bottomColor = ColorUtil.interpolate(waterColor, airColor, getContext().fog.getFogAmount(lowerBound))
        val topColor = ColorUtil.interpolate(waterColor, airColor, getContext().fog.getFogAmount(upperBound))

        val rc = water.colorSheet
        // Vertices 0 and 1 get the upper-bound colour and vertices 2 and 3 get the lower-bound
        // colour.
        rc.setVertexColor(0, topColor)
        rc.setVertexColor(1, topColor)

        rc.setVertexColor(2, bottomColor)
        rc.setVertexColor(3, bottomColor)
    }

    private fun updateSnowWaves(midValue: Float, temp: Float) {
        val snowWaves = water.snowWaves ?: return

        // Under overcast skies the snow waves take the ground layer's colour transform instead of
        // the snow one.
        val layerId = if (getContext().weather.sky.clouds.value == "overcast") "ground" else "snow"
        getContext().findColorTransform(snowWaves.baseColor, midValue, layerId)

        val isIce = isIceActive()
        snowWaves.isVisible = !isIce
        // The shader colour is refreshed only while the waves are visible.
        if (!isIce) snowWaves.updateColor()
    }

    override fun onDispose() {
        getContainer().removeChild(water)
        water.dispose()
        // Detaching the listener stops sky changes from updating a disposed water layer.
        getLandscapeView().getSkyModel().changed.remove(skyModelListener)
    }

    override fun doAttach() {
    }

    override fun doInit() {
        // water is lateinit, so it has to exist before createWaterLayers and every update that
        // reads it.
        water = WaterLayer()
        water.name = "water_mc"
        createWaterLayers()
        getContainer().addChild(water)
        // The ice layer is looked up only after water is added, and before updateAll reads it.
        iceLayer = getContainer().getChildByNameOrNull("ice")
        updateAll()
        water.isPlay = isPlay()
        getLandscapeView().getSkyModel().changed.add(skyModelListener)
    }

    override fun doContextChange(delta: ContextDelta) {
        if (!delta.allChanged && !delta.weatherChanged && !delta.lightChanged) return
        updateAll()
    }

    override fun doPlay(value: Boolean) {
        water.isPlay = value
    }

    /**
     * Returns true only for the visibility-toggle event, marking it handled.
     */
    override fun doSpecialEvent(name: String?): Boolean {
        if (name == "waterSwitchVisible") {
            water.isVisible = !water.isVisible
            return true
        } else {
            return false
        }
    }

    override fun doDetach() {
    }

    protected abstract fun updateParameters()

    /**
     * Stores the bounds only; nothing is recomputed until the next updateAll.
     */
    fun setBounds(lowerBound: Float, upperBound: Float) {
        this.lowerBound = lowerBound
        this.upperBound = upperBound
    }

    fun setIcePolicy(policy: IcePolicy) {
        this.icePolicy = policy
    }

    protected fun setFixedLevel(v: Float) {
        this.fixedLevel = v
    }

    protected fun setColorScale(colorScale: ColorInterpolator) {
        this.colorScale = colorScale
    }

    /**
     * Uses the same -2 threshold and NaN rule as the TEMPERATURE ice policy.
     */
    protected fun isFreezing(): Boolean {
        val temp = getContext().weather.temperature.value
        if (temp.isNaN()) return false
        return temp < -2.0f
    }
}
