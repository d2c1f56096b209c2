/*
 * Samples the light curves of a landscape at fixed sun elevations, in degrees, and checks how
 * their results are ordered rather than their exact values. The only exact checks are the
 * full-daylight ones: intensity 1 and white colour. Colours are read as packed 0xRRGGBB ints
 * through three small helpers. The sky gradient is checked at its zenith (first stop) and horizon
 * (last stop), and the fog's sky colour is compared with the gradient's horizon.
 */
package yo.lib.mp.gl.landscape.context.light

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import yo.lib.mp.gl.landscape.sky.model.SkyGradientColor
import yo.lib.mp.gl.landscape.sky.model.SkyGradientColors
import yo.lib.mp.gl.landscape.sky.model.SkyGroundColor

/**
 * The light of a landscape through a day, as the context's curves give it for the sun's elevation.
 */
class LandscapeDayLightTest {
    /**
     * Ascending order matters: the monotonic check compares each sample only with the one before
     * it.
     */
    private val elevations = floatArrayOf(-12f, -5f, -3f, 0f, 2f, 5f, 10f, 25f)

    private fun red(c: Int) = c shr 16 and 0xff
    private fun blue(c: Int) = c and 0xff
    /**
     * A rough brightness made of the three channels added together, e.g. 0x204080 gives 32 + 64 +
     * 128 = 224.
     */
    private fun sum(c: Int) = red(c) + (c shr 8 and 0xff) + blue(c)

    @Test
    fun ambientLightRisesWithTheSunUntilFullDaylight() {
        val curve = LightIntensityCurve()
        // The curve's result is read through Number, so the check holds whatever numeric type
        // interpolate returns.
        fun light(h: Float) = (curve.interpolate(h) as Number).toFloat()
        val values = elevations.map { light(it) }
        // Equal neighbours pass, so the plateau at 1 from 10 degrees up is allowed.
        for (i in 1 until values.size) {
            assertTrue("light at ${elevations[i]} below ${elevations[i - 1]}", values[i] >= values[i - 1])
        }
        assertTrue(values.first() < 0.25f)
        assertEquals(1f, light(10f), 0f)
        // 40 lies above every sampled elevation, so full light must hold past the top of the
        // range.
        assertEquals(1f, light(40f), 0f)
    }

    @Test
    fun sunLightGoesFromBlueNightThroughWarmSunriseToWhiteNoon() {
        val sun = AmbientColorCurve()
        val night = sun.interpolate(-12f)
        val sunrise = sun.interpolate(2f)
        val noon = sun.interpolate(25f)
        assertTrue(blue(night) > red(night))
        assertTrue(red(sunrise) > blue(sunrise))
        // The colour is compared as a bare 0xffffff, so no alpha bits may be set in it.
        assertEquals(0xffffff, noon)
        assertTrue(sum(night) < sum(sunrise) && sum(sunrise) < sum(noon))

        val twilight = TwilightColorCurve()
        // Twilight brightens between -10 and 5 degrees and is pure white by 12.
        assertTrue(sum(twilight.interpolate(-10f)) < sum(twilight.interpolate(5f)))
        assertEquals(0xffffff, twilight.interpolate(12f))
    }

    @Test
    fun groundColourChangesBetweenNightAndDay() {
        val ground = SkyGroundColor()
        assertTrue(ground.interpolate(-12f) != ground.interpolate(25f))
        assertTrue(sum(ground.interpolate(-12f)) < sum(ground.interpolate(25f)))
    }

    @Test
    fun skyGradientGoesFromDarkNightThroughWarmSunriseToBlueNoon() {
        val sky = SkyGradientColors()
        val night = sky.getGradient(-15f)
        val sunrise = sky.getGradient(-1f)
        val noon = sky.getGradient(25f)
        // The sky is opaque at every hour: the gradient's alpha is what the mist blends over.
        for (g in listOf(night, sunrise, noon)) g.forEach { assertEquals(1f, it.getAlpha(), 0f) }
        // Zenith (ratio 0) and horizon (255) both brighten from night to noon.
        assertTrue(sum(night.first().getColor()) < sum(noon.first().getColor()))
        assertTrue(sum(night.last().getColor()) < sum(noon.last().getColor()))
        val horizonAtSunrise = sunrise.last().getColor()
        assertTrue(red(horizonAtSunrise) > blue(horizonAtSunrise))
        noon.forEach { assertTrue(blue(it.getColor()) > red(it.getColor())) }
        // The fog's sky colour is the gradient's horizon colour at the same sun elevation.
        val fogSky = SkyGradientColor()
        // These are the three elevations the gradient was sampled at above.
        for (h in floatArrayOf(-15f, -1f, 25f)) {
            assertEquals(sky.getGradient(h).last().getColor(), fogSky.interpolate(h))
        }
    }
}
