/*
 * Checks UnitConverter's conversions by unit id, UnitSystems' formatting in the chosen system, and
 * AngleUtil's direction helpers, each against a few fixed values.
 */
package rs.core.unit

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.core.AngleUtil

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UnitConverterTest {
    @Test
    fun convertsBetweenUnitsOfAnAspect() {
        assertEquals(212f, UnitConverter.convert("c", "f", 100f), 0.001f)
        assertEquals(-40f, UnitConverter.convert("f", "c", -40f), 0.001f)
        // 10 m/s × 3.6 = 36 km/h; 1013.25 mbar is about 29.92 inches; units of different aspects,
        // such as c and km, give NaN.
        assertEquals(36f, UnitConverter.convert("mps", "kph", 10f), 0.001f)
        assertEquals(29.92f, UnitConverter.convert("mbar", "in", 1013.25f), 0.01f)
        assertEquals(1f, UnitConverter.convert("mm", "in", 25.4f), 0.001f)
        assertEquals(1.609f, UnitConverter.convert("mile", "km", 1f), 0.001f)
        assertTrue(UnitConverter.convert("c", "km", 1f).isNaN())
    }

    @Test
    fun formatsInTheCurrentSystem() {
        UnitSystems.setCurrentSystem("metric")
        // Values are given in metric units and shown in the current system: −3.2 rounds to −3 with
        // a typographic minus sign, 10 m/s shows as 36 km/h, and 20 °C shows as 68 °F under us;
        // NaN shows as ?.
        assertEquals("−3°C", UnitSystems.formatAspectValue("temperature", -3.2f))
        assertEquals("36 km/h", UnitSystems.formatAspectValue("wind_speed", 10f))
        UnitSystems.setCurrentSystem("us")
        assertEquals("68°F", UnitSystems.formatAspectValue("temperature", 20f))
        assertEquals("?", UnitSystems.formatAspectValue("temperature", Float.NaN))
    }

    @Test
    fun directionsTurnAndGiveTheirSigns() {
        assertEquals(-1f, AngleUtil.directionSign(AngleUtil.LEFT), 0f)
        assertEquals(1f, AngleUtil.directionSign(AngleUtil.RIGHT), 0f)
        assertEquals(AngleUtil.LEFT, AngleUtil.opposite(AngleUtil.RIGHT))
        assertEquals(AngleUtil.DOWN, AngleUtil.opposite(AngleUtil.UP))
        // flip mirrors 45 to 180 − 45 = 135; a negative value's direction is LEFT, whose angle is
        // 180.
        assertEquals(135, AngleUtil.flip(45))
        assertEquals(AngleUtil.LEFT, AngleUtil.directionOf(-0.5f))
        assertEquals(180f, AngleUtil.directionToAngle(AngleUtil.LEFT), 0f)
    }
}
