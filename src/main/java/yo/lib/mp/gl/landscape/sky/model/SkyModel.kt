/*
 * Holds the sky's size and computes where the sun and moon sit, and which colors the sky gradient
 * has, from the current moment's sun and moon state and the landscape context. Changes are
 * collected into one pending SkyModelState by getOrCreateDelta, which schedules validate to
 * dispatch them through changed as a single DeltaEvent. A context listener clears the cached
 * gradient and recomputes the sun's vertical angle when moment, weather, air, day or location data
 * change. The gradient mixes SkyGradientColors output for the sun elevation with the SkyMistCover
 * overlay and is read on the renderer thread. dispose detaches listeners and stops the whiteAlpha
 * animator.
 */
package yo.lib.mp.gl.landscape.sky.model

import rs.core.CoreConfig
import rs.core.analyticsAssert
import rs.core.severe
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.thread.ScheduledAction
import rs.core.time.CalendarUtil
import rs.core.time.TimeUtil
import rs.lib.mp.animator.PropertyAnimator
import rs.lib.mp.color.Color2
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.gradient.GradientStop
import rs.lib.mp.color.gradient.GradientUtil
import rs.lib.mp.interpolator.InterpolatorPoint
import rs.lib.mp.interpolator.FloatInterpolator
import rs.lib.mp.math.Point2
import yo.core.location.moment.MomentModel
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.ContextDelta
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class SkyModel(
    var landscapeContext: LandscapeContext
) {
    /**
     * Fires once per validate, carrying the accumulated SkyModelState as the delta.
     */
    var changed = FunctionSignal<DeltaEvent>()
    /**
     * Holds the gradient for the current sun elevation with mist blended in. Null means
     * getGradientPoints rebuilds it on its next call.
     */
    private var gradientCache: ArrayList<GradientStop>? = null
    val mistCover: SkyMistCover

    /**
     * Sun elevation at local noon, in degrees, kept within 1..90 and raised to at least 10 by
     * updateSunVerticalAngle. getSunY reaches its top target at this elevation.
     */
    private var sunVerticalAngle: Float = 40f

    var centerX: Float = 0f
    var centerY: Float = 0f
    /**
     * Both sizes start at -1 until setSize accepts positive values. While width is negative,
     * getSunXForAzimuth yields NaN.
     */
    var height: Float = -1f
    var width: Float = -1f
        private set
    var sunRadius: Float = Float.NaN
    private var visible: Boolean = true
    var enabled: Boolean = true
    /**
     * Each real change flags mist in the pending delta. The animator drives this value through
     * WhiteAlphaProperty.
     */
    var whiteAlpha: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            getOrCreateDelta().mist = true
        }
    var animator: PropertyAnimator = PropertyAnimator.ofFloat(this, WhiteAlphaProperty())
    var moment: MomentModel = landscapeContext.momentModel

    /**
     * Overrides the computed sun position when set
     */
    private var _sunPoint: Point2? = null
    var sunPoint: Point2?
        get() = _sunPoint
        set(value) {
            _sunPoint = value
        }

    /**
     * Overrides the computed moon position when set
     */
    private var _moonPoint: Point2? = null
    var moonPoint: Point2?
        get() = _moonPoint
        set(value) {
            _moonPoint = value
        }

    /**
     * If not NaN, replaces the width used to place the sun horizontally
     */
    private var sunWidthOverride = Float.NaN

    /**
     * When not NaN, getSunAltitude returns this instead of the moment's sun elevation, and getSunY
     * uses 0 as its top target.
     */
    private var timeOverride = Float.NaN

    private var mistLevel: Float = 0f

    /**
     * All four keys and values are rewritten on every getSunY call, so these initial points only
     * reserve the slots.
     */
    private val sunPathInterpolator = FloatInterpolator(arrayOf(
            InterpolatorPoint(0f, 0),
            InterpolatorPoint(0f, 0f),
            InterpolatorPoint(0f, 0f),
            InterpolatorPoint(0f, 0f)
    ))

    private val gradientProvider = SkyGradientColors()

    private val heightCurve: SkyContrastInterpolator = SkyContrastInterpolator()

    private val colorCurve: SkyZenithColor = SkyZenithColor()

    private val glowCurve: SkyFactorInterpolator = SkyFactorInterpolator()
    /**
     * Set to 20 in init. It squeezes the moon elevation into a 0..20 range and scales
     * getSunYForElevation.
     */
    private val elevationRange: Float
    var scale: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            getOrCreateDelta().size = true
        }
    private var ready: Boolean = true
    private var dayColor = 0xe0e0e0
    private var nightColor = 0x9daab2
    var opacity = 1f

    /**
     * The lowest lightness (0..1) that the overcast gives the sun color.
     */
    var nightLevel = 0f

    var glowOverride = Float.NaN

    private var pendingChange: SkyModelState? = null

    private val tempColor = Color2()

    /**
     * On each context change, it attaches the context delta to the pending change. It drops the
     * gradient cache on moment, weather or air changes and flags mist on weather or air changes.
     * It recomputes the noon sun angle on whole-context, whole-moment, day or location changes.
     */
    private val contextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val e = value.delta as ContextDelta
            val skyDelta = getOrCreateDelta()
            skyDelta.contextDelta = e
            val momentDelta = e.momentDelta
            if (e.allChanged || momentDelta != null && momentDelta.momentChanged) {
                gradientCache = null
            }
            if (e.weatherChanged || e.airChanged) {
                skyDelta.mist = true
                gradientCache = null
            }
            if (e.allChanged || momentDelta != null && momentDelta.allChanged || e.dayChanged || momentDelta?.locationDelta?.all == true || momentDelta?.locationDelta?.infoChanged != null) {
                updateSunVerticalAngle()
            }
        }
    }

    /**
     * Deferred, so several changes within one cycle lead to a single dispatch.
     */
    private val validator = ScheduledAction({
        validate()
    }, "SkyModel.validate()")

    /**
     * mistCover is built before the listener is added, and its own init reads landscapeContext
     * from this model.
     */
    init {
        elevationRange = 20f
        mistCover = SkyMistCover(this)
        updateSunVerticalAngle()
        landscapeContext.changeEvent.listen(contextListener)
    }

    /**
     * A set sunPoint is copied into p. Otherwise x comes from the azimuth and y from the altitude.
     * The result is written into p and p is returned, so callers can reuse one Point2.
     */
    fun getSunPosition(p: Point2): Point2 {
        val e = sunPoint
        if (e != null) {
            p.data[0] = e.data[0]
            p.data[1] = e.data[1]
            return p
        }
        val azimuth = moment.weatherMoment.sunMoonState.sunPosition.azimuth
        val altitude = this.getSunAltitude()
        val x = this.getSunXForAzimuth(azimuth.toFloat())
        p.data[0] = x
        val y = this.getSunY(altitude.toDouble())
        p.data[1] = y
        return p
    }

    /**
     * Returns the sun x position for the given azimuth.
     */
    private fun getSunXForAzimuth(azimuth: Float): Float {
        if (width.isNaN() || width < 0) {
            severe("getSunXForAzimuth(), getWidth() is undefined")
            return Float.NaN
        }
        val info = landscapeContext.locationState.getCurrentInfo() ?: run {
            severe("getSunXForAzimuth(), Location.info missing")
            return Float.NaN
        }
        // When latitude is not above 0, the azimuth is turned by 180 degrees. Example with width
        // 1000 and no override: azimuth 90 gives 250 when latitude is above 0, and 270/360 of 1000
        // = 750 otherwise.
        var convertedAzimuth = azimuth
        if (!(checkNotNull(info.coordinates).latitude > 0)) {
            convertedAzimuth = (180 + azimuth) % 360
        }
        val normalizedAzimuth = convertedAzimuth / 360
        // With an override, the span is that width centered in the model width. For example, width
        // 1000 and override 600 give offset 200, so x runs from 200 to 800.
        var sunRadius = width
        if (!sunWidthOverride.isNaN()) {
            sunRadius = sunWidthOverride
        }
        val offsetPoint = (width - sunRadius) / 2
        return offsetPoint + normalizedAzimuth * sunRadius
    }

    /**
     * Angles outside 1..90 are logged and ignored, which keeps the previous angle.
     */
    private fun applySunVerticalAngle(r: Float) {
        if (r < 1 || r > 90) {
            severe("ClassicSkyPart, sunVerticalAngleRange.set(), the angle is invalid, angle=$r")
            return
        }

        sunVerticalAngle = r
    }

    /**
     * Takes the sun elevation at local noon of the current day as the vertical angle range, at least 10 degrees.
     */
    private fun updateSunVerticalAngle() {
        val location = landscapeContext.locationState
        val astro = location.sunMoonStateComputer
        val time = moment.clock
        val localTime = time.getLocalTime()
        // Builds the noon instant of the current local day and converts it to GMT for the sun
        // computer. If the location has no coordinates, the angle stays unchanged.
        val calendar = CalendarUtil.createCalendar()
        calendar.setTimeInMillis(localTime)
        calendar.set(11, 12)
        astro.setGmt(TimeUtil.localToGmt(calendar.getTimeInMillis(), time.timeZone))
        val point = location.getCurrentInfo()?.coordinates
        if (point != null) {
            applySunVerticalAngle(astro.getSunPosition(point).elevation.toFloat())
            if (sunVerticalAngle < 10f) {
                applySunVerticalAngle(10f)
            }
        }
    }

    /**
     * Scales the contrast curve value at x by 66.
     */
    private fun getHeightOffset(x: Float): Float {
        val y = heightCurve.interpolate(x)
        val coefficient = 66f
        return y * coefficient
    }

    private fun getSunY(x: Double): Float {

        // Top target for the sun path: the context top margin in model units, capped at height
        // minus 132, or 0 while a time override is active.
        val scale = if (timeOverride.isNaN()) min(landscapeContext.topMargin / this.scale, height - (66 * 2)) else 0f
        val heightOffset = getHeightOffset(-0.8333333f)
        val startAltitudeValue = height + heightOffset / 2
        val endAltitudeValue = scale
        val sunAltitudeValue = sunVerticalAngle
        // The path places the sun at height plus half the height offset at -0.8333333, on the
        // bottom edge at 0, at 66 above it at 8 degrees, and on the top target at
        // sunVerticalAngle. The interpolator is refilled on every call because height, margin and
        // angle can change between calls.
        sunPathInterpolator.getKeys().set(0, -0.8333333f)
        sunPathInterpolator.getValues().set(0, startAltitudeValue)
        sunPathInterpolator.getKeys().set(1, 0f)
        sunPathInterpolator.getValues().set(1, height)
        sunPathInterpolator.getKeys().set(2, 8f)
        sunPathInterpolator.getValues().set(2, height - 66f)
        sunPathInterpolator.getKeys().set(3, sunAltitudeValue)
        sunPathInterpolator.getValues().set(3, endAltitudeValue)
        val t = (-0.8333333f).toDouble()
        // Below the first key, y is extended along the straight line from the start value at
        // -0.8333333 to the top target at sunVerticalAngle, so lower altitudes move y further from
        // the target.
        if (x < t) {
            // below horizon
            val p = x - t
            val l = sunAltitudeValue - -0.8333333f
            return (startAltitudeValue - p * (startAltitudeValue - scale) / l).toFloat()
        }
        val sunY = sunPathInterpolator.interpolate(x.toFloat())
        return sunY
    }

    /**
     * Squeezes elevations above three quarters of the range into its last quarter.
     */
    private fun getElevationCurve(x: Double, elevationRange: Float): Double {
        // Example with range 20: the flat part ends at 15 and the top quarter is 5. Then 10 stays
        // 10, 52.5 becomes 15 + 5 * 37.5 / 75 = 17.5, and 90 becomes 20.
        var changingRange = x
        if (changingRange > 90) {
            severe("elevation > 90, value=$changingRange")
            changingRange = 90.0
        }
        val e = elevationRange
        val flatRangeMax = 3f * e / 4
        val flatRange = flatRangeMax.toDouble()
        val topRange = e * 1 / 4f
        val changingRangeMax = 90f - flatRangeMax
        return if (changingRange > flatRange) {
            flatRange + topRange * (changingRange - flatRange) / changingRangeMax
        } else changingRange
    }

    /**
     * Uses the same latitude flip as getSunXForAzimuth, but over the full width with no override.
     * It throws if location info or coordinates are missing.
     */
    private fun getAzimuthOffset(azimuth: Double): Float {
        val info = checkNotNull(landscapeContext.locationState.getCurrentInfo())
        val x: Double = if (checkNotNull(info.coordinates).latitude > 0) {
            width * azimuth / 360
        } else {
            width * ((azimuth + 180) % 360) / 360
        }
        return x.toFloat()
    }

    /**
     * A set moonPoint is copied as for the sun. Otherwise x comes from the moon azimuth and y from
     * the curved moon elevation.
     */
    fun getMoonPosition(p: Point2): Point2 {
        val e = moonPoint
        if (e != null) {
            p.data[0] = e.data[0]
            p.data[1] = e.data[1]
            return p
        }

        val azimuth = moment.weatherMoment.sunMoonState.moonPosition.azimuth
        val elevationProfile = getMoonElevation()
        val x = this.getAzimuthOffset(azimuth)
        p.data[0] = x
        val y = this.getSunYForElevation(elevationProfile.toDouble())
        p.data[1] = y
        return p
    }

    /**
     * Positions are in unscaled model units. The scaled variants multiply both coordinates by
     * scale.
     */
    fun getMoonPositionScaled(p: Point2): Point2 {
        getMoonPosition(p)
        val scale = scale
        p.data[0] = p.data[0] * scale
        p.data[1] = p.data[1] * scale
        return p
    }

    fun getSunAltitude(): Float {
        if (!timeOverride.isNaN()) {
            return timeOverride
        }
        val g = moment.weatherMoment.sunMoonState.sunPosition.elevation
        return g.toFloat()
    }


    fun getMoonElevation(): Float {
        val momentInstanceModel = moment.weatherMoment
        val sestertii = momentInstanceModel.sunMoonState.moonPosition
        val elevation = sestertii.elevation
        return getElevationCurve(
            elevation, elevationRange
        ).toFloat()
    }



    /**
     * Returns the height offset of the contrast curve at the current sun altitude, with any time
     * override applied.
     */
    fun getSunHeight(): Float {
        return getHeightOffset(getSunAltitude())
    }




    fun markSunDirty() {
        getOrCreateDelta().mist = true
    }

    fun getReady(): Boolean {
        return ready
    }

    /**
     * Searches the stops in order. A ratio at or before the first stop gets that stop's color, a
     * ratio between two stops is interpolated, and a ratio past the last stop yields -1. Ratios
     * outside 0..255 throw.
     */
    fun getColorForRatio(i: Int): Int {
        val ratio = i
        if (ratio < 0 || ratio > 255) {
            throw RuntimeException("ratio is out of range, ratio=$i")
        }
        val points = getGradientPoints()
        val n = points.size
        var prev: GradientStop? = null
        for (k in 0 until n) {
            val next = points[k]
            val r1 = next.getRatio()
            if (ratio <= r1) {
                if (prev == null) {
                    return next.getColor()
                }
                val r0 = prev.getRatio()
                val t = (ratio - r0) / (r1 - r0)
                val c0 = prev.getColor()
                val c1 = next.getColor()
                return ColorUtil.interpolate(c0, c1, t)
            }
            prev = next
        }
        return -1
    }

    fun getDayColor(): Int {
        return dayColor
    }

    fun getNightColor(): Int {
        return nightColor
    }

    fun getSunColor(): Int {
        val altitude = getSunAltitude()
        val color = colorCurve.interpolate(altitude)
        return color
    }

    fun getMoonSkyColor(): Int {
        return getColorForHeight(getSunYForElevation(getMoonElevation().toDouble()))
    }

    /**
     * Maps y to 0..255 over the height, clamped. For example, with height 400, y 100 reads the
     * gradient at 63.75. A zero height or a failed lookup returns 0xffffff.
     */
    fun getColorForHeight(y: Float): Int {
        if (height == 0f) {
            return 0xffffff
        }
        var r = y / height
        if (r < 0) {
            r = 0f
        } else if (r > 1) {
            r = 1f
        }
        r *= 255f
        val color = GradientUtil.getColorAt(getGradientPoints(), r, tempColor)
        if (color == null) {
            severe("alphaColor is null")
            return 0xffffff
        }
        return color.color
    }

    /**
     * y rises linearly with elevation over the available span. For example, height 600, top margin
     * 80 and scale 1 give margin 113 and span max(132, 487) = 487, so elevation 10 of range 20
     * maps to 600 - 243.5 = 356.5.
     */
    fun getSunYForElevation(value: Double): Float {
        val movingMargin = landscapeContext.topMargin / scale + 33
        val start = max(66f * 2f, height - movingMargin)
        var pos = (value / elevationRange) * start
        return height - pos.toFloat()
    }

    fun getSunPositionScaled(p: Point2): Point2 {
        this.getSunPosition(p)
        val scale = scale
        p.data[0] = p.data[0] * scale
        p.data[1] = p.data[1] * scale
        return p
    }

    /**
     * Must run on the renderer thread. Each stop is moved toward the mist color at its own ratio,
     * by the mist alpha there. The result is cached until the context listener clears it.
     */
    @Suppress("UNCHECKED_CAST")
    fun getGradientPoints(): ArrayList<GradientStop> {
        landscapeContext.renderer.threadController.checkThread()
        if (gradientCache != null) {
            return gradientCache!!
        }
        landscapeContext.renderer.threadController.checkThread()
        val altitude = moment.weatherMoment.sunMoonState.sunPosition.elevation
        val points = gradientProvider.getGradient(altitude.toFloat())
        val mistGradientPoints = mistCover.getGradientPoints()
        if (mistGradientPoints != null) {
            val temp = tempColor
            for (g in points) {
                GradientUtil.getColorAt(mistGradientPoints, g.getRatio(), temp)
                g.setColor(ColorUtil.interpolate(g.getColor(), temp.color, temp.alpha))
            }
        }
        gradientCache = points
        return points
    }

    fun getMistLevel(): Float {
        return mistLevel
    }





    /**
     * A glowOverride that is not NaN replaces the glow. Otherwise, the glow curve at the curved
     * moon elevation is scaled by 64.
     */
    fun getGlow(): Float {
        if (!glowOverride.isNaN()) {
            return glowOverride
        }
        val elevation = getMoonElevation()
        val glow = glowCurve.interpolate(elevation)
        val MOON_GLOW_RADIUS = 64f
        return glow * MOON_GLOW_RADIUS
    }

    fun isVisible(): Boolean {
        return visible
    }

    /**
     * True only when the moment's darkness is exactly 1.
     */
    fun isReady(): Boolean {
        return moment.light.darkness.value == 1f
    }

    /**
     * Returns false whenever isReady is true; otherwise it checks whether sun altitude is at or
     * above -6.
     */
    fun isFullDay(): Boolean {
        if (isReady()) {
            return false
        }
        val sunAltitude = getSunAltitude()
        return sunAltitude >= -6
    }

    fun setCenter(x: Float, y: Float) {
        if (centerX == x && centerY == y) return
        centerX = x
        centerY = y
        getOrCreateDelta().ready = true
    }

    /**
     * Returns the one pending change, creating it if absent, and schedules validation on every
     * call, so each setter that touches it leads to a dispatch.
     */
    fun getOrCreateDelta(): SkyModelState {
        var result: SkyModelState?
        result = pendingChange
        if (result == null) {
            result = SkyModelState()
            pendingChange = result
        }
        validator.schedule()
        return result
    }

    /**
     * Creates a pending change with no flags set, then flushes the validator.
     */
    fun setTimeOverride(s: Float) {
        if (timeOverride == s) return
        timeOverride = s
        getOrCreateDelta()
        requestValidate()
    }


    fun setVisible(value: Boolean) {
        if (this.visible == value) return

        this.visible = value

        getOrCreateDelta().mist = true
    }

    /**
     * Width must be positive, but a bad height is rejected only in debug builds and is stored
     * otherwise. A real change flags size and invalidates the mist cover, which also flags mist.
     */
    fun setSize(width: Float, height: Float) {

        if (width.isNaN() || width <= 0) {
            analyticsAssert("SkyModel.setSize(), unexpected width", "width=$width")
            return
        }
        if ((height.isNaN() || height <= 0) && CoreConfig.debug) {
            analyticsAssert("SkyModel.setSize(), unexpected height", "height=$height")
            return
        }
        if (this.width == width && this.height == height) return

        this.width = width
        this.height = height

        getOrCreateDelta().size = true

        mistCover.invalidate()
    }

    /**
     * The value is only stored and no change is recorded, so it takes effect on the next sun
     * position query.
     */
    fun setSunWidthOverride(p: Float) {
        if (this.sunWidthOverride == p) {
            return
        }
        sunWidthOverride = p
    }



    fun requestValidate() {
        validator.flush()
    }

    /**
     * Detaches both this model's and the mist cover's context listeners.
     */
    fun dispose() {
        landscapeContext.changeEvent.removeListener(contextListener)
        mistCover.release()
        if (animator.isRunning) {
            animator.cancel()
        }
    }

    /**
     * Dispatches the pending change, if any.
     */
    private fun validate() {
        // The pending change is cleared before dispatch, so listeners that change the model start
        // a new delta.
        val delta = pendingChange ?: return
        val event = DeltaEvent(Event.CHANGE, delta)
        pendingChange = null

        changed.dispatch(event)
    }

    companion object {
        /**
         * Exponential ramp clamped to 0..1: t = 0 gives about 0.037 and t = 1 about 1.0.
         */
        fun computeFalloff(t: Float): Float {
            val beta = 3.2894
            val mu = 0.2
            val raw = exp(t * beta - mu).toFloat() * 0.045529f
            return min(1f, max(0f, raw))
        }
    }
}
