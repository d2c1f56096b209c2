package rs.core.astro

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import rs.core.time.Moment
import rs.core.time.TimeUtil

/**
 * Where a body stands in the sky, in degrees: elevation above the horizon and azimuth clockwise
 * from north.
 */
class SkyPosition(@JvmField val elevation: Double, @JvmField val azimuth: Double) {
    val altitude: Double get() = elevation

    override fun toString(): String = "elevation=$elevation, azimuth=$azimuth"
}

/**
 * The sun's place in the sky at a time (GMT), by the low-precision formulas of the Astronomical
 * Almanac (about 0.01 degree).
 */
open class AstroCalculator {
    private var gmt = TimeUtil.now()

    fun setTime(gmt: Long) {
        this.gmt = gmt
    }

    fun setTime(moment: Moment) = setTime(moment.getGmt())

    fun setGmt(gmt: Long) = setTime(gmt)

    fun getSunPosition(point: GeoPoint): SkyPosition = Astro.sunPosition(gmt, point)
    fun computeSunPosition(point: GeoPoint): SkyPosition = getSunPosition(point)
    fun computeAltitude(point: GeoPoint): SkyPosition = getSunPosition(point)

    fun getSunMoonState(point: GeoPoint): SunMoonState {
        val phase = Astro.moonPhase(gmt)
        return SunMoonState(Astro.sunPosition(gmt, point), Astro.moonPosition(gmt, point), phase[0], phase[1])
    }
}

/**
 * The sun and the moon in the sky at one time and place. moonPhase is the lit part of the moon's
 * disc (0 new, 1 full); moonAngle the position angle of its bright limb, in degrees from north
 * through east.
 */
class SunMoonState(
    val sunPosition: SkyPosition,
    val moonPosition: SkyPosition,
    val moonPhase: Double = 0.0,
    val moonAngle: Double = 0.0,
) {
    override fun toString(): String = "sun: $sunPosition\nmoon: $moonPosition, phase=$moonPhase, angle=$moonAngle"
}

/**
 * The rise and set of a body on the local day that holds localTime, as local times (ms, see
 * TimeUtil); 0 when the body does not cross the horizon that day. kind is "sunRiseSet",
 * "moonRiseSet", or a twilight: "civilianTwilight" or "humanDark" (the sun 6 degrees down).
 */
open class RiseSetAstro(point: GeoPoint, localTime: Long, timeZone: Float, val kind: String) {
    private val rise: Long
    private val set: Long

    init {
        val dayStartGmt = TimeUtil.localToGmt(TimeUtil.startOfDay(localTime), timeZone)
        val moon = kind == "moonRiseSet"
        val horizon = when (kind) {
            "moonRiseSet" -> 0.125
            "sunRiseSet" -> -0.833
            else -> -6.0
        }
        var r = 0L
        var s = 0L
        var prevTime = dayStartGmt
        var prev = Astro.elevation(prevTime, point, moon) - horizon
        // 10-minute steps with linear interpolation of the crossing: well under a minute off.
        for (i in 1..144) {
            val time = dayStartGmt + i * STEP_MS
            val h = Astro.elevation(time, point, moon) - horizon
            if ((prev < 0) != (h < 0)) {
                val crossing = prevTime + (STEP_MS * prev / (prev - h)).toLong()
                if (prev < 0 && r == 0L) r = crossing
                if (prev >= 0 && s == 0L) s = crossing
            }
            prev = h
            prevTime = time
        }
        rise = if (r == 0L) 0L else TimeUtil.gmtToLocal(r, timeZone)
        set = if (s == 0L) 0L else TimeUtil.gmtToLocal(s, timeZone)
    }

    fun riseTime(): Long = rise

    fun setTime(): Long = set

    override fun toString(): String = "$kind: rise=${TimeUtil.formatTime(rise)}, set=${TimeUtil.formatTime(set)}"

    private companion object {
        const val STEP_MS = 10 * 60000L
    }
}

/**
 * Dawn and dusk as hours of the local day (e.g. 6.5); NaN when the sun does not cross that day.
 */
class SunTimes(point: GeoPoint, localTime: Long, timeZone: Float, kind: String) {
    private val riseSet = RiseSetAstro(point, localTime, timeZone, kind)

    fun dawn(): Double = hours(riseSet.riseTime())

    fun dusk(): Double = hours(riseSet.setTime())

    private fun hours(t: Long): Double = if (t == 0L) Double.NaN else TimeUtil.getHours(t).toDouble()
}

internal object Astro {
    private fun rad(deg: Double) = Math.toRadians(deg)
    private fun deg(rad: Double) = Math.toDegrees(rad)

    /** Days from 2000-01-01 12:00 GMT. */
    private fun days(gmt: Long): Double = gmt / 86400000.0 - 10957.5

    fun elevation(gmt: Long, point: GeoPoint, moon: Boolean): Double =
        if (moon) moonPosition(gmt, point).elevation else sunPosition(gmt, point).elevation

    fun sunPosition(gmt: Long, point: GeoPoint): SkyPosition = position(gmt, point, sunEquatorial(days(gmt)))

    fun moonPosition(gmt: Long, point: GeoPoint): SkyPosition = position(gmt, point, moonEquatorial(days(gmt)))

    /** The moon's lit fraction and the position angle of its bright limb (Meeus 48.2, 48.5, geocentric). */
    fun moonPhase(gmt: Long): DoubleArray {
        val sun = sunEquatorial(days(gmt))
        val moon = moonEquatorial(days(gmt))
        val ds = rad(sun[1])
        val dm = rad(moon[1])
        val da = rad(sun[0] - moon[0])
        val cosElongation = sin(ds) * sin(dm) + cos(ds) * cos(dm) * cos(da)
        val angle = deg(atan2(cos(ds) * sin(da), sin(ds) * cos(dm) - cos(ds) * sin(dm) * cos(da)))
        return doubleArrayOf((1 - cosElongation) / 2, (angle + 360.0) % 360.0)
    }

    /** Right ascension and declination, in degrees. */
    private fun sunEquatorial(d: Double): DoubleArray {
        val g = rad(357.529 + 0.98560028 * d)
        val q = 280.459 + 0.98564736 * d
        val l = rad(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val e = rad(23.439 - 0.00000036 * d)
        return doubleArrayOf(deg(atan2(cos(e) * sin(l), cos(l))), deg(asin(sin(e) * sin(l))))
    }

    /** The moon by its mean orbit and its largest perturbations (about half a degree). */
    private fun moonEquatorial(d0: Double): DoubleArray {
        val d = d0 + 1.5
        val n = rad(125.1228 - 0.0529538083 * d)
        val i = rad(5.1454)
        val w = rad(318.0634 + 0.1643573223 * d)
        val ecc = 0.0549
        val m = rad(115.3654 + 13.0649929509 * d)
        var ea = m + ecc * sin(m) * (1.0 + ecc * cos(m))
        repeat(5) { ea -= (ea - ecc * sin(ea) - m) / (1 - ecc * cos(ea)) }
        val xv = cos(ea) - ecc
        val yv = sqrt(1 - ecc * ecc) * sin(ea)
        val v = atan2(yv, xv)
        val xh = cos(n) * cos(v + w) - sin(n) * sin(v + w) * cos(i)
        val yh = sin(n) * cos(v + w) + cos(n) * sin(v + w) * cos(i)
        val zh = sin(v + w) * sin(i)
        var lon = deg(atan2(yh, xh))
        var lat = deg(atan2(zh, sqrt(xh * xh + yh * yh)))
        val ms = rad(356.0470 + 0.9856002585 * d)
        val lm = n + w + m
        val ls = rad(282.9404 + 4.70935e-5 * d) + ms
        val dd = lm - ls
        val f = lm - n
        lon += -1.274 * sin(m - 2 * dd) + 0.658 * sin(2 * dd) - 0.186 * sin(ms) - 0.059 * sin(2 * m - 2 * dd) - 0.057 * sin(m - 2 * dd + ms)
        lat += -0.173 * sin(f - 2 * dd)
        val e = rad(23.4393 - 3.563e-7 * d)
        val lo = rad(lon)
        val la = rad(lat)
        val x = cos(lo) * cos(la)
        val y = sin(lo) * cos(la) * cos(e) - sin(la) * sin(e)
        val z = sin(lo) * cos(la) * sin(e) + sin(la) * cos(e)
        return doubleArrayOf(deg(atan2(y, x)), deg(atan2(z, sqrt(x * x + y * y))))
    }

    private fun position(gmt: Long, point: GeoPoint, equatorial: DoubleArray): SkyPosition {
        val d = days(gmt)
        val lst = 280.46061837 + 360.98564736629 * d + point.longitude
        val h = rad(lst - equatorial[0])
        val dec = rad(equatorial[1])
        val lat = rad(point.latitude)
        val el = asin(sin(lat) * sin(dec) + cos(lat) * cos(dec) * cos(h))
        val az = atan2(-sin(h), tan(dec) * cos(lat) - sin(lat) * cos(h))
        return SkyPosition(deg(el), (deg(az) + 360.0) % 360.0)
    }
}
