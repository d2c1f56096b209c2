package rs.core.astro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.core.time.TimeUtil

/**
 * The sun and moon state against known events: the moon's phases of January 2024 and the sun at
 * the March equinox over the equator.
 */
class SunMoonStateTest {
    private fun stateAt(time: String, point: GeoPoint): SunMoonState {
        val astro = AstroCalculator()
        astro.setTime(TimeUtil.parseTime(time))
        return astro.getSunMoonState(point)
    }

    @Test
    fun theMoonIsNewFullAndHalfLitOnItsDaysWithTheBrightLimbTowardsTheSun() {
        val london = GeoPoint(51.5, -0.13)
        assertTrue(stateAt("2024-01-11T11:57:00", london).moonPhase < 0.01)
        assertTrue(stateAt("2024-01-25T17:54:00", london).moonPhase > 0.99)
        // First quarter: lit on the west side (bright limb angle about 270 degrees, the sun to the west).
        val quarter = stateAt("2024-01-18T03:53:00", london)
        assertEquals(0.5, quarter.moonPhase, 0.03)
        assertEquals(270.0, quarter.moonAngle, 30.0)
    }

    @Test
    fun atTheEquinoxTheSunStandsOverheadAtNoonOnTheEquator() {
        // 2024-03-20, local noon at longitude 0 is about 12:07 GMT.
        val noon = stateAt("2024-03-20T12:07:00", GeoPoint(0.0, 0.0)).sunPosition
        assertEquals(90.0, noon.elevation, 1.0)
        val evening = stateAt("2024-03-20T18:07:00", GeoPoint(0.0, 0.0)).sunPosition
        assertEquals(0.0, evening.elevation, 1.5)
        assertEquals(270.0, evening.azimuth, 2.0)
    }
}
