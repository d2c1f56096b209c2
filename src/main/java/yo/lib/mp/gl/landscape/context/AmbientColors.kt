/*
 * Computes the landscape's ambient light color from the sun's elevation and the current weather.
 * update() runs updateColor, which takes a base color from the sun curve, may swap in the sky (or
 * override) color when it is brighter in clear or fair daylight, and then mixes toward a dim
 * bluish gray by the sky's darkening level. The context delta's lightChanged flag is raised only
 * when that result differs from the last one. ambientColor is computed separately and cached until
 * refresh() or invalidateAmbientCache() clears the cache, and lightColor builds on that cached
 * value.
 */
package yo.lib.mp.gl.landscape.context

import kotlin.math.min
import rs.lib.mp.color.ColorConverter
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.RgbColor
import yo.core.weather.CurrentWeather
import yo.lib.mp.gl.landscape.context.light.AmbientColorCurve
import yo.lib.mp.gl.landscape.context.light.DaylightColorCurve
import yo.lib.mp.gl.landscape.context.light.LightIntensityCurve
import yo.lib.mp.gl.landscape.context.light.TwilightColorCurve

class AmbientColors(private val landscapeContext: LandscapeContext) {
    fun dispose() {
    }

    /**
     * True while cachedAmbientColor holds a computed value; set by the ambientColor getter,
     * cleared by refresh() and invalidateAmbientCache().
     */
    private var colorCached = false
    private var baseColor: Int = 0xffffff
    private var tintColor: Int = 0xffffff
    private val weatherModel: CurrentWeather = landscapeContext.momentModel.weather
    private var cachedAmbientColor: Int = 0xffffff

    /**
     * Base color split into float components
     */
    private val blendColor = RgbColor()

    /**
     * Last result of updateColor; compared with each new result so unchanged colors raise no light
     * change.
     */
    private var currentColor = 0xffffff

    private val ambientLightModel = LightIntensityCurve()
    val sunLightModel = AmbientColorCurve()
    private val skyLightModel = DaylightColorCurve()
    private val nightLightModel = TwilightColorCurve()
    /**
     * -1 means no override, so setOverrideColor(-1) returns to the sky curve color.
     */
    private var overrideColor: Int = -1

    private fun updateColor() {
        val sun = landscapeContext.weatherMoment.sunMoonState.sunPosition
        val sunH = sun.elevation
        // The curve value is cast with as, so anything that is not an Int throws
        // ClassCastException.
        baseColor = sunLightModel.getValue(sunH.toFloat()) as Int
        ColorConverter.toRgb(baseColor, blendColor)

        val skyH = sun.elevation
        val skyColor = skyLightModel.getValue(skyH.toFloat()) as Int
        // An override replaces only the sky candidate; the base color still comes from the sun
        // curve.
        tintColor = if (overrideColor != -1) overrideColor else skyColor
        val clouds = weatherModel.sky.clouds.value
        // The sky color is only a candidate while the sun is above the horizon and clouds are
        // "clear" or "fair"; otherwise the base color is used as is.
        var color = if (skyH > 0 && (clouds == "clear" || clouds == "fair")) {
            // in clear or fair weather take the sky color when it is brighter than the base color
            val sunBrightness = ColorUtil.brightness(baseColor)
            if (ColorUtil.brightness(tintColor) > sunBrightness) tintColor else baseColor
        } else {
            baseColor
        }
        val darkeningLevel = weatherModel.sky.darkeningLevel
        // A level of exactly 0 skips the gray mix and leaves the color as chosen above.
        if (darkeningLevel != 0f) {
            val gray = computeDimColor()
            color = ColorUtil.interpolate(color, gray, darkeningLevel)
        }
        // Returning early keeps lightChanged from being raised when nothing changed.
        if (currentColor == color) return
        currentColor = color
        landscapeContext.getOrCreateDelta().lightChanged = true
    }

    private fun computeDimColor(): Int {
        // bluish gray, no brighter than the base color and the sky brightness limit
        val whiteBase = ColorUtil.scale(0xe8e8ff, min(ColorUtil.brightness(baseColor), weatherModel.sky.weatherFactor))
        return whiteBase
    }

    val brightness: Float
        /** light level of the current color */
        get() = ColorUtil.brightness(currentColor)
    val color: Int
        /** current ambient color */
        get() = currentColor
    val lightColor: Int
        get() {
            // Thunder weather uses a darker blue-gray tint before it is multiplied by the ambient
            // color.
            var color = if (landscapeContext.weather.sky.thunder.value) 0xa3b9cc else 0xbcd5eb
            color = ColorUtil.multiply(color, ambientColor)
            val h = landscapeContext.weatherMoment.sunMoonState.sunPosition.elevation
            val twilight = nightLightModel.getValue(h.toFloat()) as Int
            // The sky's darkening level weights the blend between the twilight curve color and the
            // tinted ambient color.
            return ColorUtil.interpolate(twilight, color, weatherModel.sky.darkeningLevel)
        }
    val ambientColor: Int
        /** cached ambient color, brightened while thunder flashes */
        get() {
            if (colorCached) return cachedAmbientColor
            colorCached = true
            val h = landscapeContext.weatherMoment.sunMoonState.sunPosition.elevation
            val alpha = ambientLightModel.getValue(h.toFloat()) as Float
            val held = landscapeContext.light.brightness.value
            // A NaN held brightness means none is held: the curve alpha is used, capped by
            // weatherFactor; otherwise the held value is used as is and weatherFactor is ignored.
            val out = if (held.isNaN()) ColorUtil.scale(0xffffff, min(alpha, weatherModel.sky.weatherFactor))
            else ColorUtil.scale(0xffffff, held.toFloat())
            var result = out
            if (landscapeContext.weather.sky.thunder.value) {
                if (landscapeContext.thunderModel.isFlashing) {
                    // t is capped at 1; for example flashAlpha 0.3 gives 0.8, while 0.7 gives 1.
                    val t = 0.5f + landscapeContext.thunderModel.flashAlpha
                    result = ColorUtil.interpolate(out, 0xffffff, min(1f, t))
                }
            }
            // The result stays cached, even across later flash changes, until the cache is
            // cleared.
            cachedAmbientColor = result
            return result
        }

    fun refresh() {
        // Unlike invalidateAmbientCache, this also flags a light change so listeners of the delta
        // pick up the new value.
        colorCached = false
        landscapeContext.getOrCreateDelta().lightChanged = true
    }

    fun update() {
        updateColor()
    }

    fun setOverrideColor(color: Int) {
        // Setting the same value again skips the recompute.
        if (overrideColor == color) return
        overrideColor = color
        updateColor()
    }

    /**
     * Resets the ambient color cache.
     */
    fun invalidateAmbientCache() {
        colorCached = false
    }

    val isDark: Boolean
        get() = ColorUtil.brightness(currentColor) < 0.5f

    /**
     * The sun is below the horizon.
     */
    fun isNight(): Boolean = landscapeContext.weatherMoment.sunMoonState.sunPosition.elevation < 0

    companion object
}
