package rs.lib.mp.color

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import rs.lib.mp.color.gradient.GradientInterpolator
import rs.lib.mp.color.gradient.GradientStop
import rs.lib.mp.color.gradient.GradientUtil
import rs.lib.mp.interpolator.FloatInterpolator
import rs.lib.mp.interpolator.InterpolatorPoint
import rs.lib.mp.math.HalfFloatUtil

class ColorInterpolationTest {

    private val curve = ColorInterpolator(arrayOf(
        InterpolatorPoint(0f, 0x000000),
        InterpolatorPoint(10f, 0xff8000),
        InterpolatorPoint(20f, 0xff8000)
    ))

    @Test
    fun colorCurveClampsAtTheEndsAndBlendsEachChannelBetweenKeys() {
        assertEquals(0x000000, curve.interpolate(-5f))
        assertEquals(0xff8000, curve.interpolate(25f))
        assertEquals(0x804000, curve.interpolate(5f))
        assertEquals(0xff8000, curve.interpolate(15f))
    }

    @Test
    fun floatCurveFindsTheSegmentOfTheKey() {
        val f = FloatInterpolator(arrayOf(InterpolatorPoint(-12f, 1.5f), InterpolatorPoint(10f, 1.25f), InterpolatorPoint(20f, 0.75f)))
        assertEquals(1.0f, f.interpolate(15f), 1e-6f)
        assertEquals(1.25f, f.interpolate(10f), 1e-6f)
        // Keys and values may be rewritten in place before the next call.
        f.getValues()[2] = 2.25f
        assertEquals(1.75f, f.interpolate(15f), 1e-6f)
    }

    @Test
    fun gradientColorAtARatio() {
        val stops = listOf(GradientStop(0x000000, 0f, 0f), GradientStop(0xffffff, 200f, 1f))
        val c = GradientUtil.getColorAt(stops, 50f)!!
        assertEquals(0x404040, c.color)
        assertEquals(0.25f, c.alpha, 1e-6f)
        assertEquals(0xffffff, GradientUtil.getColorAt(stops, 255f)!!.color)
        assertNull(GradientUtil.getColorAt(emptyList(), 5f))
    }

    @Test
    fun gradientsBlendStopByStop() {
        val g = GradientInterpolator(arrayOf(
            InterpolatorPoint(0f, arrayListOf(GradientStop(0x000000, 0f), GradientStop(0x0000ff, 255f))),
            InterpolatorPoint(10f, arrayListOf(GradientStop(0xff0000, 0f), GradientStop(0xff0000, 100f), GradientStop(0x00ff00, 255f)))
        ))
        val mid = g.getGradient(5f)
        // The shorter gradient repeats its last stop, so the count stays that of the longer one.
        assertEquals(listOf(0f, 177.5f, 255f), mid.map { it.getRatio() })
        assertEquals(0x800000, mid[0].getColor())
        assertEquals(0x800080, mid[1].getColor())
        assertEquals(0x008080, mid[2].getColor())
        // Each call gives new stops, so a caller may recolor them.
        val end = g.getGradient(20f)
        end[0].setColor(0x123456)
        assertEquals(0xff0000, g.getGradient(20f)[0].getColor())
        assertNotSame(end[0], g.getGradient(20f)[0])
    }

    @Test
    fun halfFloatBits() {
        assertEquals(0x3c00, HalfFloatUtil.toHalf(1f).toInt())
        assertEquals(0xc000.toShort(), HalfFloatUtil.toHalf(-2f))
        assertEquals(0x7bff, HalfFloatUtil.toHalf(65504f).toInt())
        assertEquals(0x7c00, HalfFloatUtil.toHalf(1e6f).toInt())
        assertEquals(0x0001, HalfFloatUtil.toHalf(5.9604645e-8f).toInt())
        // 1 + 2^-11 lies halfway between two halves and rounds to the even one.
        assertEquals(0x3c00, HalfFloatUtil.toHalf(1.00048828125f).toInt())
        assertEquals(0x3555, HalfFloatUtil.toHalf(1f / 3f).toInt())
    }

    @Test
    fun colorTransformsTintThenLightAndHslRoundTrips() {
        // A half tint toward red, then lit by a half-gray light: the light multiplies the tint.
        val ct = ColorUtil.createColorTransform()
        ColorUtil.setTint(ct, 0xff0000, 0.5f)
        val light = ColorUtil.createColorTransform()
        ColorUtil.setColor(light, 0x808080, 0.5f)
        ColorUtil.combine(ct, light)
        assertEquals(0x804040, ColorUtil.applyColorTransform(0xffffff, ct))
        assertEquals(0.5f, ct[3], 1e-6f)
        assertEquals(0x402010, ColorUtil.multiply(0x804020, 0x808080))
        assertEquals(0x336699, ColorUtil.hslToRgb(ColorUtil.rgbToHsl(0x336699)))
        assertEquals(0x80ffffff.toInt(), ColorUtil.toArgb(0xffffff, 0.5f))
        assertEquals(0x808080, ColorUtil.overlay(0x000000, 0x80ffffff.toInt()))
    }

    @Test
    fun hsvAndHslRoundTripAndKeepTheirDefiningChannels() {
        for (c in intArrayOf(0x000000, 0xffffff, 0xaf1900, 0x117eb1, 0x69b3c5, 0x6a9343, 0xc67711, 0x8000ff)) {
            assertEquals(c, HsvUtil.hsvToRgb(HsvUtil.rgbToHsv(c)))
            assertEquals(c, HslUtil.hslToRgb(HslUtil.rgbToHsl(c, HslColor())))
        }
        val hsv = HsvUtil.rgbToHsv(0x336699)
        assertEquals(0.6f, hsv.brightness, 1e-6f)
        assertEquals(2 / 3f, hsv.saturation, 1e-6f)
        assertEquals(7 / 12f, hsv.hue, 1e-6f)
        // The snow light: no saturation leaves a grey of the brightness.
        hsv.saturation = 0f
        assertEquals(0x999999, HsvUtil.hsvToRgb(hsv))
        val hsl = HslUtil.rgbToHsl(0x336699, HslColor())
        assertEquals(0.4f, hsl.lightness, 1e-6f)
        assertEquals(0.5f, hsl.saturation, 1e-6f)
    }
}
