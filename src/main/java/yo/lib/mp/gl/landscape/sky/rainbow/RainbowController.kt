/*
 * Decides whether a rainbow appears in the sky and animates it. Weather checks set rainbowAllowed
 * on stage entry and on weather or full model changes. applyLayout combines that with temperature,
 * validation and a draw seeded by location and hour, and creates the RainbowArc the first time it
 * is needed. A ticker listener fades the arc in or out over about a second and removes itself when
 * done, while updateLayout turns the fade, strength, sun altitude, clouds and fog into the arc's
 * alpha.
 */
package yo.lib.mp.gl.landscape.sky.rainbow

import kotlin.math.PI
import kotlin.math.acos
import kotlin.random.Random
import rs.core.MathUtil
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.time.TimeUtil
import yo.core.location.GeoIds
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.sky.SkyBase
import yo.lib.mp.gl.landscape.sky.SkyChild
import yo.lib.mp.gl.landscape.sky.model.SkyModelState

class RainbowController(sky: SkyBase) : SkyChild(sky) {
    private lateinit var randomGenerator: Random
    private var rainbowAllowed = false
    /**
     * Holds the dayStart for which the arc was last configured.
     */
    private var lastUpdateTime = 0L

    private var forceRainbow = false
    /**
     * NaN means no override, and any other value replaces the random choice in configureRainbow.
     */
    private var directionOverride = Float.NaN
    private var radiusOverride = Float.NaN
    private var strengthOverride = Float.NaN
    /**
     * This is the target of the fade: true fades in, false fades out.
     */
    private var active = false
    /**
     * Tracks whether frameListener is on the ticker, so it is added and removed only once.
     */
    private var registered = false
    private var yOffset = 0f
    private var strength = 1f
    private var rainbow: RainbowArc? = null
    private var fadeProgress = 0f

    private fun isRainbowWeather(): Boolean {
        val state = landscapeContext.locationState
        val weather = state.weatherLocation

        val current = weather.current
        val time = landscapeContext.time
        if (time.isAtDayEnd() && current.hasData()) {
            if (current.weatherData.sky.precipitation.isRain()) {
                return true
            }
        }

        val forecast = weather.forecast
        if (!forecast.hasIntervals()) return false
        // The day runs from the day's sunrise to its sunset (local times), looked up in GMT.
        val sunRiseSet = landscapeContext.momentModel.moment.getSunRiseSet()
        val timeZone = landscapeContext.time.timeZone
        val fromMs = TimeUtil.localToGmt(sunRiseSet.riseTime(), timeZone)
        val toMs = TimeUtil.localToGmt(sunRiseSet.setTime(), timeZone)
        val list = forecast.getIntervals()
        // If indexAt finds no interval for sunrise, the scan starts at the first one. If it finds
        // none for sunset, n is 0 and no interval is checked.
        var offset = forecast.indexAt(fromMs)
        if (offset == -1) offset = 0
        val n = forecast.indexAt(toMs) + 1
        for (i in offset until n) {
            val weatherRecord = list[i]
            if (weatherRecord.weatherData.sky.precipitation.isRain()) {
                return true
            }
        }
        return false
    }

    private fun configureRainbow(arc: RainbowArc) {
        val random = Random.Default
        // The radius is 350 to 550, and the centre sits up to 0.6 of the width left or right of
        // the middle.
        var radius = 350 + random.nextFloat() * 200
        if (!radiusOverride.isNaN()) {
            radius = radiusOverride
        }
        val xRatio = (random.nextFloat() * 0.6).toFloat()
        val direction = if (random.nextFloat() < 0.5) -xRatio else xRatio
        val x = if (!directionOverride.isNaN()) directionOverride else direction
        val strength = if (!strengthOverride.isNaN()) strengthOverride else 0.2333855f
        val width = getWidth()
        arc.setRadius(radius)
        val r = radius - 198.0829f
        // The middle radius ends r above the centre, and the centre is placed r below getHeight(),
        // so both ends meet that line. With radius 400, r is 201.92, acos(0.5048) is about 1.042
        // and angle is about 0.529 rad.
        val angle = (PI / 2.0 - acos(r / radius)).toFloat()
        arc.setAngles(-PI.toFloat() + angle, -angle)
        // thickness is read only here, so setThickness takes effect at the next configuration.
        arc.setWidth(120f * thickness)
        arc.x = getWidth() / 2.0f + x * width
        yOffset = r + 0f
        this.strength = strength
        updateLayout()
    }

    /** The arc's width as a share of its normal 120. */
    private var thickness = 1f

    fun setThickness(value: Float) {
        thickness = value
    }

    fun setForceRainbow(value: Boolean) {
        forceRainbow = value
    }

    fun setStrengthOverride(value: Float) {
        strengthOverride = value
    }

    fun setRadiusOverride(override: Float) {
        this.radiusOverride = override
    }

    fun setDirectionOverride(override: Float) {
        this.directionOverride = override
    }

    private fun setRainbowActive(value: Boolean) {
        if (active == value) return
        active = value
        // Only activation shows the arc. Deactivation leaves it shown so frameListener can fade it
        // out, and either direction adds the listener if it is not already on the ticker.
        if (value) checkNotNull(rainbow).isVisible = true
        if (!registered) {
            registered = true
            landscapeContext.renderer.ticker.onTick.add(frameListener)
            updateLayout()
        }
    }

    private fun updateRainbowAllowed() {
        rainbowAllowed = isRainbowWeather()
    }

    override fun doDispose() {
        if (registered) {
            registered = false
            landscapeContext.renderer.ticker.onTick.remove(frameListener)
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateRainbowAllowed()
        invalidate()
    }

    override fun applyLayout() {
        val skyModel = skyModel
        val context = landscapeContext
        val time = context.time
        val dayStart = time.dayStart
        // This reads as (full day and enabled and validated) or forceRainbow.
        if (skyModel.isFullDay() && isEnabled && context.isValidated || forceRainbow) {
            val moment = context.time.getGmt()
            val hourNumber = moment / 3600000L
            val id: String = context.locationState.getSourceId() ?: throw IllegalStateException("Required value was null.")
            // An id that does not parse as a long becomes 0.
            var estimatedLongId = GeoIds.denormalize(id).toLongOrNull() ?: 0L
            if (TimeUtil.isNaN(estimatedLongId)) {
                throw IllegalStateException("Unexpected locationId, not a long, id=$id")
            }
            // Seeded by location and hour, so the decision stays stable within the hour
            estimatedLongId += hourNumber
            randomGenerator = Random(estimatedLongId * 1111151)

            // The seed is fixed for the hour, so repeated layouts within that hour draw the same
            // probability.
            val probability: Float = randomGenerator.nextFloat()
            val weather = context.weather
            val temperature = weather.temperature.value
            val hasWeatherNow = weather.hasWeather
            val alive = hasWeatherNow && temperature >= 5f && temperature <= 25f && rainbowAllowed && context.isValidated && probability < 0.1f || forceRainbow

            var sky = rainbow
            // The arc is created only when first needed, so until then nothing is added.
            if (alive && sky == null) {
                name = "RainbowBox"
                val texture = checkNotNull(YoStage.instance.sceneController.rainbowTextureTask.texture)
                sky = RainbowArc(texture)
                rainbow = sky
                addChild(sky)
            }
            if (sky == null) {
                return
            }
            setRainbowActive(alive)

            // This is still true during a fade-out after alive turns false.
            if (sky.isVisible) {
                val firstTime = TimeUtil.isNaN(lastUpdateTime)
                // The arc is configured the first time, and after that only when live time reaches
                // a new dayStart, so its position and radius hold within a day.
                if (firstTime || time.isLive && lastUpdateTime != dayStart) {
                    lastUpdateTime = dayStart
                    configureRainbow(sky)
                }
                updateLayout()
            }
        } else {
            // Outside the conditions, the arc is hidden at once, with no fade.
            val arc = rainbow
            if (arc != null) {
                arc.isVisible = false
                active = false
            }
        }
    }

    private fun updateLayout() {
        val arc = rainbow ?: throw IllegalStateException("Required value was null.")
        val context = landscapeContext
        arc.y = getHeight() + yOffset

        val solarAltitude = skyModel.getSunAltitude()
        val cloudFactor = 1f - context.weather.sky.getCoverage()
        val size = 1f - context.fog.getFogAmount(1500f)
        // For example, full fade, strength 0.2333855, an altitude factor of 1, half cloud cover
        // and no fog give about 0.117.
        arc.alpha = fadeProgress * strength * MathUtil.map(solarAltitude, 5f, 10f, 0f, 1f) * cloudFactor * size
    }

    private val frameListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onFrame((e as Number).toLong())
        }

        fun onFrame(t: Long) {
            val ticker = landscapeContext.renderer.ticker
            val delta = ticker.deltaMs
            var isDone = true
            if (active) {
                // Each frame adds delta times 0.001, so a full fade takes 1000 ms of ticker delta,
                // about 63 frames at 16 ms.
                fadeProgress += delta * 0.001f
                if (fadeProgress > 1) {
                    fadeProgress = 1f
                } else {
                    isDone = false
                }
            } else {
                fadeProgress -= delta * 0.001f
                if (fadeProgress < 0) {
                    fadeProgress = 0f
                    // The arc is hidden only once the fade-out reaches zero.
                    checkNotNull(rainbow).isVisible = false
                } else {
                    isDone = false
                }
            }
            updateLayout()
            if (!isDone) return
            registered = false
            landscapeContext.renderer.ticker.onTick.remove(this)
        }

    }

    override fun onModelChanged(e: DeltaEvent) {
        val delta = e.delta as SkyModelState
        val all = delta.all
        // Changes that touch neither everything, nor the context, nor size are ignored.
        if (!all && delta.contextDelta == null && !delta.size) {
            return
        }
        if (all || delta.contextDelta != null) {
            val contextDelta = delta.contextDelta
            // Weather allowance is recomputed only on a full or weather context change, and other
            // changes just invalidate.
            if (contextDelta != null && contextDelta.allChanged || contextDelta != null && contextDelta.weatherChanged) {
                updateRainbowAllowed()
            }
        }
        invalidate()
    }
    companion object
}
