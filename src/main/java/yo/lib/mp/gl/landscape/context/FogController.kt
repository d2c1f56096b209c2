/*
 * Derives fog density from the weather's visibility distance, and two colors from sun elevation,
 * the sky's ambient color and the weather factor. It turns a distance into fog opacity as 1 -
 * exp(-density * distance). updateAll, onSkyChanged and updateGroundColor recompute this state.
 * Only when a value actually changes do they set lightChanged and airChanged on the context's
 * pending delta, which schedules a validate. The fogColor field takes computeSkyColor's result and
 * skyColor takes computeGroundColor's. computeSkyColor reads skyColor through getSkyFogArgb, so
 * the ground color must be refreshed first.
 */
package yo.lib.mp.gl.landscape.context

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import rs.lib.mp.color.Color2
import rs.lib.mp.color.ColorUtil
import yo.lib.mp.gl.landscape.sky.model.SkyGradientColor
import yo.lib.mp.gl.landscape.sky.model.SkyGroundColor

class FogController(private val landscapeContext: LandscapeContext) {
    private val lightModel = SkyGroundColor()
    private val weatherModel = SkyGradientColor()
    var density: Float = 0f
        private set
    /**
     * pure color, no alpha
     */
    @JvmField
    var fogColor: Int = 0xffffff
    /**
     * pure color, no alpha
     */
    @JvmField
    var skyColor: Int = 0xffffff

    private val sky: AmbientColors
        get() = landscapeContext.sky

    private fun computeSkyColor(): Int {
        val ambientColor = ColorUtil.multiply(0x9daab2, sky.ambientColor)
        val sunAngle = landscapeContext.momentModel.weatherMoment.sunMoonState.sunPosition.elevation.toFloat()
        val fogColor = weatherModel.getValue(sunAngle) as Int
        val weatherFactor = landscapeContext.momentModel.weather.sky.weatherFactor
        // Overlays the sky fog at distance 7000, built from the current skyColor and density, so
        // both should already be updated.
        val colorWithFog = ColorUtil.overlay(fogColor, getSkyFogArgb(7000f))
        val skyColor = ColorUtil.interpolate(colorWithFog, ambientColor, weatherFactor)
        return skyColor
    }

    private fun computeGroundColor(): Int {
        val ambientColor = ColorUtil.multiply(0x9daab2, sky.ambientColor)
        val sunAngle = landscapeContext.momentModel.weatherMoment.sunMoonState.sunPosition.elevation.toFloat()
        val fogColor = lightModel.getValue(sunAngle) as Int
        val weatherFactor = landscapeContext.momentModel.weather.sky.weatherFactor
        val skyColor = ColorUtil.interpolate(fogColor, ambientColor, weatherFactor)
        return skyColor
    }

    private fun updateFogColor() {
        val newFogColor = computeSkyColor()
        // Returning early leaves the pending delta alone, so an unchanged color schedules no
        // validate.
        if (fogColor == newFogColor) return
        fogColor = newFogColor
        val delta = landscapeContext.getOrCreateDelta()
        delta.lightChanged = true
        delta.airChanged = true
    }

    private fun updateDensity() {
        val value = getWeatherValue()
        // Visibility below 110 is clamped, capping density at LN2/110. A NaN visibility stays NaN
        // through max and ends as density 0.
        val density = getFogDensityFactor(max(110f, value))
        if (this.density == density) return
        this.density = density
        val delta = landscapeContext.getOrCreateDelta()
        delta.lightChanged = true
        delta.airChanged = true
    }

    fun reset() {
    }

    fun getFogAmount(v: Float): Float {
        val baseDensity = BASE_DENSITY
        // Never thinner than BASE_DENSITY, so at v = 7000 the amount is at least 1 - exp(-ln 2) =
        // 0.5.
        val fogDensity = if (density > baseDensity) density else baseDensity
        return (1 - exp((-fogDensity * v).toDouble())).toFloat()
    }

    fun fillFogColor(v: Float, o: Color2?): Color2 {
        // Reuses o when given and allocates otherwise. Alpha uses the raw density, so density 0
        // gives alpha 0.
        val result = o ?: Color2()
        val alpha =
            (1 - exp(
                (-density * v).toDouble()
            )).toFloat()
        result.color = skyColor
        result.alpha = alpha
        return result
    }

    fun getFogArgb(v: Float): Int {
        val color =
            (255 *
                (
                    1 - exp(
                        (-density * v).toDouble()
                    )
                )
            ).toInt()
        // The alpha byte goes in the top 8 bits and is added to the alpha-free color. Example:
        // density * v = ln 2 gives 127, so the result is 0x7F000000 plus skyColor.
        val argb = color shl 24
        return argb + skyColor
    }

    fun getGroundFogArgb(v: Float): Int {
        val color =
            (255 *
                (
                    1 - exp(
                        (-Math.max(
                            BASE_DENSITY,
                            density
                        ) * v).toDouble()
                    )
                )
            ).toInt()
        // Clamps the alpha to 0..255; a negative distance would otherwise give a negative alpha.
        val color2 = if (color < 0) 0 else if (color <= 255) color else 255
        val argb = color2 shl 24
        return argb + fogColor
    }

    fun getSkyFogArgb(v: Float): Int {
        val color =
            (255 *
                (
                    1 - exp(
                        (-density * v).toDouble()
                    )
                )
            ).toInt()
        val color2 = if (color < 0) 0 else if (color <= 255) color else 255
        val argb = color2 shl 24
        return argb + skyColor
    }

    fun getWeatherValue(): Float = landscapeContext.momentModel.weather.visibility.distance

    fun updateAll() {
        // Density is updated first so the fog color computed next already sees it.
        updateDensity()
        updateFogColor()
    }

    fun onSkyChanged() {
        // Marks air changed even when neither color changes.
        landscapeContext.getOrCreateDelta().airChanged = true
        updateGroundColor()
        updateFogColor()
    }

    fun updateGroundColor() {
        val newArgb = computeGroundColor()
        if (skyColor == newArgb) return
        skyColor = newArgb
        // Both calls return the same pending delta, since getOrCreateDelta keeps an existing one.
        var delta = landscapeContext.getOrCreateDelta()
        delta.lightChanged = true
        delta = landscapeContext.getOrCreateDelta()
        delta.airChanged = true
    }

    companion object {
        /**
         * Equals ln 2 / 7000: the density at which fog reaches half opacity at distance 7000.
         */
        @JvmField
        val BASE_DENSITY: Float = (-ln(0.5)).toFloat() / 7000

        /**
         * Convert to convenient to work with value.
         *
         * @param weatherValue fog visibility value (the lower the denser it
         * is)
         * @return factor used in fog calculations, bigger value means denser
         * fog
         */
        fun getFogDensityFactor(weatherValue: Float): Float {
            if (weatherValue.isNaN()) return 0f
            // Zero is replaced by 1 to avoid dividing by zero.
            val value = if (weatherValue == 0f) 1f else weatherValue
            return LogConstants.getLN2() / value
        }
    }
}
