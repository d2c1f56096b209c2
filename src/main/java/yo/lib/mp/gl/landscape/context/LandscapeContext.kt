package yo.lib.mp.gl.landscape.context

import kotlin.math.max
import kotlin.math.min
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.severe
import rs.core.thread.ScheduledAction
import rs.core.time.Moment
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.HsvColor
import rs.lib.mp.color.HsvUtil
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.sound.SoundManager
import rs.lib.mp.sound.SoundManagerBase
import rs.lib.mp.sound.SoundPoolFactory
import yo.core.location.LocationSelector
import yo.core.location.climate.ClimateSeasons
import yo.core.location.moment.MomentDay
import yo.core.location.moment.MomentModel
import yo.core.location.moment.MomentDelta
import yo.core.weather.CurrentWeather
import yo.lib.mp.gl.landscape.context.monitor.LandscapeMonitor
import yo.lib.mp.gl.landscape.core.LandscapeBuilderRegistry
import yo.lib.mp.gl.ui.GlRootView
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.moment.MomentController

/**
 * Owns sky, fog, thunder and location tracking. Their changes are batched into one ContextDelta,
 * which a scheduled validate fires on changeEvent.
 */
open class LandscapeContext(
    @JvmField val renderer: StageRenderer,
    @JvmField val momentModel: MomentModel,
    @JvmField val soundManager: SoundManager,
) {
    /**
     * Fires when context changes internal state. Dispatched on each validate call.
     */
    @JvmField
    val changeEvent = FunctionSignal<DeltaEvent>()

    /**
     * Fires when the suspended state changes.
     */
    private val validateEvent = FunctionSignal<Any?>()

    @JvmField
    val time: Moment = momentModel.clock

    val momentEvent: MomentDay
        get() = momentModel.moment

    val weatherMoment
        get() = momentModel.weatherMoment

    @JvmField
    val sky: AmbientColors = AmbientColors(this)
    @JvmField
    val fog: FogController = FogController(this)

    val environment = LandscapeEnvironment()

    /** The light a still shot holds (see [LightHold]). */
    val light = LightHold(sky)
    @JvmField
    val thunderModel = ThunderModel(this)

    /** The crowd state kept beside the scene's colours: how many men a town street has out. */
    val colorTransform = CrowdState()

    class CrowdState {
        var men = 0

        fun setMenCount(value: Int) {
            men = value
        }
    }
    val landscapePart: LandscapeBuilderRegistry = LandscapeBuilderRegistry()

    @JvmField
    val monitor: LandscapeMonitor = LandscapeMonitor(this)
    val locationState: LocationSelector
        get() = momentModel.location

    @JvmField
    var eggHuntModel: EggHuntModel = EggHuntModel(null)
    val frameEvent: FunctionSignal<Any?>
        get() = validateEvent

    val stage: PixiStage
        get() = renderer.stage
    private var _visible = true
    /**
     * Each real change marks the whole delta as all-changed and schedules a validation.
     */
    var visible: Boolean
        get() = _visible
        set(value) {
            if (_visible == value) return
            _visible = value
            val delta = getOrCreateDelta()
            delta.allChanged = true
        }
    var heading: Float = 180f

    /**
     * Height of the screen's top bars over the landscape, which the sky keeps the sun below.
     */
    var topMargin: Float = 0f
    var isValidated: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            val delta = getOrCreateDelta()
            delta.applied = true
        }
    @JvmField
    var clipMode: String = "clip"
    val weather: CurrentWeather
        get() = momentModel.weather

    /**
     * The place of the current season in ClimateSeasons.seasons (4 for winter), -1 when unknown.
     */
    val seasonIndex: Int
        get() = ClimateSeasons.seasons.indexOf(momentEvent.getSeasonId())
    val locationTracker = LocationRegionTracker(this)

    /**
     * Reused color holder for snow tinting.
     */
    private var hsv = HsvColor()

    @JvmField
    var groundTint = GroundTint()

    private val validateCall = ScheduledAction(this::validate, "LandscapeContext.validate()")
    private val id = ++idCounter
    var soundHandle: SoundManagerBase? = SoundPoolFactory.create(soundManager)
        private set

    /**
     * Call delta. Contains changes since last event.
     */
    private var delta: ContextDelta? = null
    private var suspended: Boolean = false

    /** Share (0..1) of town people wearing a medical mask, from the remote config. */
    var medMaskPercent = 0f

    /** The ui theme's main and accent colors (0xRRGGBB), set when a landscape controller starts. */
    var mainColor = 0
    var accentColor = 0

    var active: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            val delta = getOrCreateDelta()
            delta.allChanged = true
        }

    var alpha: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            val delta = getOrCreateDelta()
            delta.allChanged = true
        }

    var uiLoadTask: GlRootView? = null
    @JvmField
    var pageCount: Int = 0
    var renderMode: Int = 0

    @JvmField
    var scale: Float = 0f

    @JvmField
    var name: String? = null

    @JvmField
    var smallFont: FontStyle? = null
    @JvmField
    var largeFont: FontStyle? = null
    /**
     * Builds a photo landscape for the url it is given.
     */
    var listener: ((Any?) -> Any?)? = null
    var extendedLayout: Boolean = false
    @JvmField
    var dirty: Boolean = false

    /**
     * Kotlin runs initializers in declaration order, so sky, fog, thunderModel, validateCall and delta
     * already exist here. A synthetic all-changed moment delta seeds the first state.
     */
    init {
        momentModel.changes.subscribe(::onMomentModelChange)
        val momentDelta = MomentDelta()
        momentDelta.allChanged = true
        onMomentModelChange(DeltaEvent(Event.CHANGE, momentDelta))
    }

    val momentController = MomentController(momentModel.clock)

    /**
     * Starts the renderer timer and location tracking only after the first moment state is built.
     */
    init {
        renderer.timer.createFrameTimer()
        locationTracker.init()
    }

    private fun onMomentModelChange(e: Any?) {
        // Without location info nothing is recomputed and no delta is created.
        if (momentModel.location.getCurrentInfo() == null) return
        thunderModel.onTimer(null)
        // The ambient cache is cleared before sky and fog recompute. The ground color precedes
        // fog.updateAll, which reads skyColor.
        sky.invalidateAmbientCache()
        fog.updateGroundColor()
        sky.update()
        fog.updateAll()
        // e must be a DeltaEvent carrying a MomentDelta; anything else throws.
        val momentDelta = (e as DeltaEvent).delta as MomentDelta
        val delta = getOrCreateDelta()
        // allChanged is only ever raised here, so an earlier all-changed in the same batch
        // survives. weatherChanged and dayChanged take the latest values.
        if (momentDelta.allChanged) {
            delta.allChanged = true
        }
        delta.momentDelta = momentDelta
        delta.weatherChanged = momentDelta.weatherChanged
        delta.dayChanged = momentDelta.dayChanged
    }

    private fun validate() {
        // Called with no pending delta, it logs a severe message and dispatches nothing.
        val delta = delta ?: run {
            severe("LandscapeContext.validate(), delta is null")
            return
        }
        checkNotNull(delta)
        delta.context = this
        // Cleared before firing, so listeners that change state start a new delta and validation
        // instead of mutating the one being dispatched.
        this.delta = null
        val event = DeltaEvent(Event.CHANGE, delta)
        changeEvent.fire(event)
    }

    fun refreshAll() {
        fog.updateGroundColor()
        sky.refresh()
        fog.onSkyChanged()
    }

    /**
     * Returns the pending delta or a new one. Every call resumes validateCall so the flags set now
     * get dispatched.
     */
    fun getOrCreateDelta(): ContextDelta {
        val existingDelta = delta ?: ContextDelta()
        delta = existingDelta

        val call = validateCall
        call.schedule()

        return existingDelta
    }

    fun onResume() {
        momentModel.pauseValidation()
        this.validateCall.flush()
    }

    fun isSuspended(): Boolean {
        return suspended
    }

    fun setSuspended(value: Boolean) {
        // Only real changes fire frameEvent, toggle the renderer timer pause and pass the value to
        // thunderModel.setEnabled.
        if (suspended == value) return
        suspended = value
        validateEvent.fire(null)
        val timer = renderer.timer
        timer.setPlaying(value)
        thunderModel.setEnabled(value)
    }

    val windSpeed: Float
        /**
         * Computes wind in relation with actual heading in degrees. Uses wind gust when known, otherwise wind speed.
         *
         * @return wind speed, negative and positive values
         */
        get() {
            // Prefers gust, falls back to speed, then to 0 when both are NaN.
            var speed = this.weather.wind.gust.value
            if (speed.isNaN()) {
                speed = weather.wind.speed.value
            }
            if (speed.isNaN()) {
                speed = 0f
            }
            val windSign = getWindSign()
            if (windSign.isNaN()) {
                severe("wind sign is missing")
                return speed
            }
            speed *= windSign

            return speed
        }

    private fun getWindSign(): Float {
        val adjusted = weather.wind.direction.value - this.heading

        // Example: direction 90, heading 180 gives (360 - 90) % 360 - 180 = 90, sign +1. Direction
        // 270, heading 180 gives -90, sign -1.
        val direction = (360 + adjusted) % 360 - 180

        val dot = direction
        if (dot.isNaN()) return Float.NaN
        return if (dot >= 0) 1f else -1f
    }

    /**
     * Fill color array represents color attribute as two colors (second one acting as an intensity) for opengl rendering.
     *
     * @param v array to fill
     */
    fun findColorTransform(v: FloatArray, fogDensity: Float, type: String? = "ground", defaultAmbientColor: Int = 0xffffff) {
        // Weather sky value, used only as the mix amount for "snow".
        val alpha = weather.sky.weatherFactor
        val flashing = this.thunderModel.isFlashing
        var fogColor = fog.getGroundFogArgb(fogDensity)
        var color = 0xffffff
        // During lightning the fog is blended toward white by its own alpha. Its alpha is raised
        // to at least the flash alpha, and the base color stays white.
        if (flashing) {
            val flashAlpha = thunderModel.flashAlpha
            val fogAlpha =
                (fogColor shr 24 and 0xff) / 255f
            fogColor = ColorUtil.interpolate(0xffffff, fogColor and 0x00ffffff, fogAlpha)
            fogColor = ColorUtil.toArgb(fogColor, max(fogAlpha, flashAlpha))
        } else {
            // "light" keeps a white base. Other types take the sky color, multiplied by
            // defaultAmbientColor unless that is white.
            if (type != "light") {
                var ambientColor = defaultAmbientColor
                ambientColor =
                    if (ambientColor == 0xffffff) {
                        sky.color
                    } else {
                        ColorUtil.multiply(
                            ambientColor,
                            sky.color
                        )
                    }
                if (type == "air_snow") {
                    hsv = HsvUtil.rgbToHsv(ambientColor, hsv)
                    // Brightness is scaled 2.5x and capped at 1, e.g. 0.3 becomes 0.75, and
                    // saturation drops to 0.
                    hsv.brightness = min(1f, hsv.brightness * 2.5f)
                    hsv.saturation = 0f
                    ambientColor = HsvUtil.hsvToRgb(hsv)
                } else if (type == "snow") {
                    hsv = HsvUtil.rgbToHsv(ambientColor, hsv)
                    hsv.brightness = min(1f, hsv.brightness * 1f)
                    // The HSV round-trip color is mixed with the ambient color by the weather sky
                    // value.
                    ambientColor =
                        ColorUtil.interpolate(
                            HsvUtil.hsvToRgb(hsv),
                            ambientColor,
                            alpha
                        )
                }
                color = ambientColor
            }
        }
        // v must hold at least 8 floats.
        fillColorArray(v, color, fogColor)
    }

    /**
     * Dispose context in the case the client will not need it anymore. Do not use it after this call.
     */
    open fun dispose() {
        // Detaches the location tracker's listener before the rest of teardown.
        locationTracker.subscribe()
        momentController.dispose()
        soundHandle?.let { soundHandle ->
            soundHandle.dispose()
            this.soundHandle = null
        }
        // Resetting validateCall keeps a pending validate from firing after dispose.
        validateCall.reset()
        momentModel.changes.unsubscribe(::onMomentModelChange)
        thunderModel.dispose()
        fog.reset()
        sky.dispose()
        monitor.dispose()
    }

    override fun toString(): String {
        return super.toString() + ", name=" + this.name
    }

    companion object {
        private var idCounter: Long = 0

        private fun fillColorArray(
            v: FloatArray,
            color: Int,
            color2: Int,
            alpha: Float = 1f,
        ) {
            // v[0..2] hold the base color scaled by the share the fog leaves uncovered. v[3] holds
            // alpha, v[4..6] the fog color premultiplied by fog alpha, and v[7] is 0. Example: fog
            // alpha byte 128 gives color2a 0.5. A base channel of 255 becomes about 0.498 and a
            // fog channel of 255 becomes 0.5.
            val color2a = ((color2 shr 24 and 0xff) / 256f) * alpha
            val alpha2 = (1 - color2a) * alpha / 256
            v[0] = ((color shr 16) and 0xff) * alpha2
            v[1] = ((color shr 8) and 0xff) * alpha2
            v[2] = (color and 0xff) * alpha2
            v[3] = alpha
            val alpha3 = color2a / 255
            v[4] = ((color2 shr 16) and 0xff) * alpha3
            v[5] = ((color2 shr 8) and 0xff) * alpha3
            v[6] = (color2 and 0xff) * alpha3
            v[7] = 0f
        }
    }
}
