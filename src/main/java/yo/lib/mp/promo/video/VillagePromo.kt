/*
 * Plays a scripted promo on the village landscape. loadContent pins the app clock to a fixed start
 * moment, sets up the thunder and winter flags, switches the landscape and loads weather; onTick
 * then calls update on every timer tick. update is a small state machine timed from stepStartMs:
 * it sets the shot, waits, zooms the camera, then fast-forwards the scene clock at an
 * hour-dependent speed until the track's end hour, waits again and calls finishPromo. Clock hours
 * are counted from startTimeMs, the day start captured once the landscape has loaded, so update
 * depends on loadContent having finished.
 */
package yo.lib.mp.promo.video

import rs.core.App
import rs.core.CoreConfig
import rs.core.MathUtil
import rs.core.log
import rs.core.time.RsTimer
import rs.core.time.TimeUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.context.ThunderModel
import yo.lib.mp.gl.landscape.context.monitor.LandscapeMonitor
import yo.lib.mp.gl.ui.timeBar.CursorLayer
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.nativeland.village.VillageArena

class VillagePromo(host: PromoVideoController) : PromoVideoScreen(host) {
    private val trackId = "summer"
    /**
     * Time the current state began; it is reset on each state change so each step measures its own
     * wait.
     */
    private var stepStartMs: Long = 0
    /**
     * Step index of update's state machine; loadContent resets it to 0.
     */
    private var state = 0
    private var started = false
    /**
     * Day start of the scene clock, captured in loadContent; elapsedHours and hourToMillis measure
     * from it.
     */
    private var startTimeMs = 0L
    private lateinit var fingerImage: TextureBitmap
    /**
     * Hours after the day start at which the summer, autumn and winter tracks stop the clock; 36
     * falls at noon of the following day.
     */
    private val summerHour = 13f
    private val autumnHour = 19.5f
    private val winterHour = 36f

    init {
        setSwipeEnabled(false)
        setCityKey("village_summer")
    }

    /**
     * Converts a clock time to hours after startTimeMs, e.g. 23,400,000 ms later gives 6.5.
     */
    private fun elapsedHours(timeMs: Long): Float {
        return (timeMs - startTimeMs).toFloat() / 3_600_000f
    }

    /**
     * Pans a fixed landscape point (460, 750 before scaleFactor) to the horizontal centre,
     * measured from the bottom of the view, and multiplies the pan by the zoom. E.g. width 1000,
     * height 800, scaleFactor 1 and scale 1.8 give pan (72, 90).
     */
    private fun createTransform(scale: Float): LandscapeTransform {
        val transform = LandscapeTransform()
        val scaleFactor = landscape4.view.scaleFactor
        transform.scale = scale
        transform.pan = Point2(scale * (landscape4.view.width / 2f - scaleFactor * 460f), scale * (landscape4.view.height - scaleFactor * 750f))
        return transform
    }

    /**
     * Fades the finger in over 600–1200 ms of total elapsed time and out over 1800–2200 ms;
     * summerFingerAlpha uses the same timing.
     */
    private fun autumnFingerAlpha(elapsedMs: Long): Float {
        val t = elapsedMs.toFloat()
        if (t < 1200f) {
            return MathUtil.interpolate(t, 600f, 1200f, 0f, 1f)
        }
        return MathUtil.interpolate(t, 1800f, 2200f, 1f, 0f)
    }

    private fun summerFingerAlpha(elapsedMs: Long): Float {
        val t = elapsedMs.toFloat()
        if (t < 1200f) {
            return MathUtil.interpolate(t, 600f, 1200f, 0f, 1f)
        }
        return MathUtil.interpolate(t, 1800f, 2200f, 1f, 0f)
    }

    /**
     * Same fade-in as the other tracks, but the finger holds longer and fades out over 3000–3400
     * ms.
     */
    private fun winterFingerAlpha(elapsedMs: Long): Float {
        val t = elapsedMs.toFloat()
        if (t < 1200f) {
            return MathUtil.interpolate(t, 600f, 1200f, 0f, 1f)
        }
        return MathUtil.interpolate(t, 3000f, 3400f, 1f, 0f)
    }

    /**
     * Fades the screen background from opaque to clear between 3000 and 3400 ms.
     */
    private fun summerBackgroundAlpha(elapsedMs: Long): Float {
        return MathUtil.interpolate(elapsedMs.toFloat(), 3000f, 3400f, 1f, 0f)
    }

    /**
     * Inverse of elapsedHours: 19.5 gives startTimeMs + 70,200,000.
     */
    private fun hourToMillis(hour: Float): Long {
        return (startTimeMs + hour * 3_600_000L).toLong()
    }

    private fun update(delta: Float) {
        val mainWindow = window
        // stepElapsedMs times the current state; totalElapsedMs times the whole promo from
        // startTime.
        val stepElapsedMs = App.currentTimeMs() - stepStartMs
        val totalElapsedMs = App.currentTimeMs() - startTime
        val momentModel = mainWindow.sceneModel.momentModel
        val clock = momentModel.clock
        log("state=$state, stepMs=$stepElapsedMs")
        val localTime = clock.getLocalTime()
        var realHour = elapsedHours(localTime)
        // State 0 selects the track's shot and moves on at once.
        if (this.state == 0) {
            landscape4.shotId = this.trackId
            this.state++
            stepStartMs = App.currentTimeMs()
        } else if (this.state == 6) {
            // State 6 holds for 1500 ms scaled by CoreConfig.timeScale and returns before the
            // finger and background are updated.
            if (stepElapsedMs < CoreConfig.timeScale * 1500.0) {
                return
            }
        } else if (this.state == 1) {
            // Summer waits 2000 ms (scaled) and then zooms in; other tracks move on at the next
            // tick that has any elapsed time.
            if (stepElapsedMs > if (this.trackId == "summer") 2_000 * CoreConfig.timeScale else 0L * CoreConfig.timeScale) {
                if (trackId == "summer") applyCameraZoom()
                state++
                stepStartMs = App.currentTimeMs()
            }
        } else if (state == 2) {
            // Time speed in minutes per second, depending on the hour of the track
            val highSpeed = if (realHour > 21) 780f else 300f
            val lowSpeed = if (realHour > 21) 60f else 120f
            // Piecewise speed keyed on the hour. For summer it climbs from lowSpeed 120 at 6.5 h
            // to highSpeed 300 at 10 h, then falls back to 120 by 13 h, so the clock slows as it
            // nears the end hour.
            val speed = if (realHour < 11f) MathUtil.interpolate(
                realHour,
                6.5f,
                10f,
                lowSpeed,
                highSpeed
            ) else if (realHour < summerHour) MathUtil.interpolate(
                realHour,
                11f,
                summerHour,
                highSpeed,
                lowSpeed
            ) else if (realHour < autumnHour) MathUtil.interpolate(
                realHour,
                summerHour,
                autumnHour,
                900f,
                60f
            ) else if (realHour < 21f) MathUtil.interpolate(
                realHour,
                autumnHour,
                21f,
                120f,
                300f
            ) else if (realHour < 22f) MathUtil.interpolate(
                realHour,
                21f,
                22f,
                300f,
                240f
            ) else if (realHour < 23f) MathUtil.interpolate(
                realHour,
                22f,
                23f,
                240f,
                1200f
            ) else MathUtil.interpolate(realHour, 23f, winterHour, 1200f, 300f)
            // Converts minutes per second into clock milliseconds for this tick. At 300 with a 16
            // ms delta and timeScale 1 it gives 300 × 60,000 × 16 / 1000 = 288,000 ms, about 4.8
            // minutes.
            val finalSpeed =
                speed * 60_000f * delta / 1000f / CoreConfig.timeScale
            val tick = localTime + finalSpeed.toLong()
            realHour = elapsedHours(tick)
            log("realHour=${realHour}")
            clock.setLocalTime(tick)
            // Each track stops at its own end hour; autumn and winter also snap the clock exactly
            // to that hour and set state 7.
            if (trackId == "summer") {
                if (realHour >= summerHour) {
                    state = 3
                    stepStartMs = App.currentTimeMs()
                }
            } else if (trackId == "autumn") {
                if (realHour >= autumnHour) {
                    state = 7
                    clock.setLocalTime(hourToMillis(autumnHour))
                }
            } else if (trackId == "winter") {
                if (realHour >= winterHour) {
                    state = 7
                    clock.setLocalTime(hourToMillis(winterHour))
                }
            }
            // Once the clock has moved, the clock and the moment model are flagged as changed, and
            // validation stays paused as it was set in loadContent.
            clock.notifyChanged()
            momentModel.markChanged()
            momentModel.pauseValidation()
            log("realHour=${realHour}")
            if (realHour >= winterHour) {
                state = 3
                stepStartMs = App.currentTimeMs()
            }
        } else if (state == 3) {
            if (stepElapsedMs > 2_000 * CoreConfig.timeScale) {
                finishPromo()
            }
        }
        // On every tick the finger is added to the stage for autumn and winter and removed for any
        // other track.
        val showFinger = trackId == "autumn" || trackId == "winter"
        log("trackId=$trackId")
        DisplayUtils.addOrRemoveChild(stage, fingerImage, showFinger)
        var fingerAlpha = 1f
        if (showFinger) {
            // Places the finger at 60% of the now marker's width and half its height, measured
            // from the marker's global origin.
            val cursorGlobalPoint = timeBar.localToGlobal(Point2())
            fingerImage.x = cursorGlobalPoint.data[0] + timeBar.width * 0.6f
            fingerImage.y = cursorGlobalPoint.data[1] + timeBar.height * 0.5f
            fingerAlpha = when (trackId) {
                "summer" -> summerFingerAlpha(totalElapsedMs)
                "autumn" -> autumnFingerAlpha(totalElapsedMs)
                else -> winterFingerAlpha(totalElapsedMs)
            }
            fingerImage.alpha = fingerAlpha
            // The finger grows as it fades: alpha 1 gives scale 1.5, and alpha 0 gives 1.5 × 1.4 =
            // 2.1.
            val scale = 1f + 0.4f * (1f - fingerAlpha)
            fingerImage.scale = 1.5f * scale
        }
        // Only summer fades the background out; the other tracks keep it opaque.
        screen.background().alpha = if (trackId == "summer") summerBackgroundAlpha(totalElapsedMs) else 1f
    }

    /**
     * Animates from the summer load zoom of 1.4 to defaultZoom 1.8; called once, when state 1 ends
     * on the summer track.
     */
    private fun applyCameraZoom() {
        landscape4.view.animateTransform(createTransform(defaultZoom), 0.00040000002f, null)
    }

    val stage: YoStage
        get() = landscape4.requireStage() as YoStage

    /**
     * The time bar's now marker; its global origin anchors the finger.
     */
    val timeBar: CursorLayer
        get() = screen.timeBarController.getOrCreateTimeBar().getNowMarker()

    override fun hideFinger() {
        DisplayUtils.addOrRemoveChild(stage, fingerImage, false)
    }

    override fun loadContent(callback: () -> Unit) {
        val sceneModel = window.sceneModel
        val location = sceneModel.location
        val stage = checkNotNull(window.stage)
        // Pivots the finger sprite near its tip and tilts it by -10 degrees, since the rotation is
        // given in radians.
        val texture = TextureBitmap(stage.getTexture("finger"))
        texture.pivotX = 72f
        texture.pivotY = 7f
        texture.rotation = -0.17453292f
        fingerImage = texture
        stepStartMs = App.currentTimeMs()
        started = false
        val momentModel = sceneModel.momentModel
        val startTimeMs = TimeUtil.epochMs(2017, 4, 10, 6, 40, 0)
        // Shift the start moment by the location's time zone offset
        val initialLocalMillis = (startTimeMs - location.requireCurrentInfo().timeZone * 3_600_000L).toLong()
        TimeUtil.setCurrentTime(initialLocalMillis)
        momentModel.weatherMoment.speed = 1.0
        landscape4.context.thunderModel.setSlots(thunderSlots)
        // Both flags are assigned on every load, so settings left by a winter run are cleared for
        // the other tracks.
        LandscapeMonitor.winterMode = trackId == "winter"
        VillageArena.setForceSnowman(trackId == "winter")
        val landscapeTrack = when (trackId) {
            "autumn" -> "autumn"
            "winter" -> "winter"
            else -> "summer"
        }
        // Once the landscape has switched, this block sets the camera, mutes sound and prepares
        // the clock, then loads weather data and passes on the caller's callback.
        switchLandscape("com.yowindow.village2", landscapeTrack, null) {
            landscape4.view.applyTransform(createTransform(if (trackId == "summer") summerZoom else defaultZoom))
            landscape4.context.soundHandle?.setEnabled(false)
            momentModel.clock.setLive()
            // Assigns the property and not the local startTimeMs above, which shadows it.
            this@VillagePromo.startTimeMs = momentModel.clock.dayStart
            if (trackId != "summer") {
                // Each later track starts where the previous one ends: autumn at summerHour 13,
                // winter at autumnHour 19.5.
                momentModel.clock.setTimeOfDayHours(if (trackId == "autumn") summerHour else autumnHour)
            }
            momentModel.pauseValidation()
            // Restarts the state machine for the new run.
            state = 0
            loadWeatherData(
                if (trackId == "winter") "currentVillagePromoWinter" else "currentVillagePromo",
                if (trackId == "winter") "forecastVillagePromoWinter" else "forecastVillagePromo",
                callback
            )
        }
    }

    override fun onTick(event: RsTimer) {
        super.onTick(event)

        // Passes ticker.delay as the frame delta; update treats it as milliseconds, since it
        // divides by 1000.
        update(ticker.delay.toFloat())
    }

    companion object {
        private val summerZoom = 1.4f
        private val defaultZoom = 1.8f
        /**
         * Two thunder slots, shared by every instance and installed by loadContent: six strikes
         * with delay 200, and four strikes with delay 2000.
         */
        private val thunderSlots = arrayOf(
            ThunderModel.ThunderSlot().apply {
                setStrikeCount(6)
                bolt.jitter = 0.061648816f
                bolt.flashDirection = 0.55007803f
                bolt.flashDuration = 105L
                bolt.intensity = 1.1096909f
                bolt.flashDecay = 0.4003875f
                delay = 200L
            },
            ThunderModel.ThunderSlot().apply {
                bolt.intensity = 1.6780603f
                setStrikeCount(4)
                bolt.jitter = 0f
                bolt.flashOffset = -0.03517902f
                bolt.flashDirection = -0.35f
                bolt.flashDuration = 266L
                bolt.flashDecay = 0.8704902f
                delay = 2000L
            }
        )
    }
}
