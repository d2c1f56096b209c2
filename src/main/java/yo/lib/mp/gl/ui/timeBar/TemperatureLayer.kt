/*
 * Lays out temperature text labels along the time bar for its visible time range. Each layout pass
 * hides the existing labels and finds the forecast minimum and maximum in the range. It then fills
 * the gaps around them with temperatures interpolated between forecast periods at evenly spaced x
 * positions. Finally it formats the labels and positions them left to right so that they do not
 * overlap. Text fields are reused across passes by their "txt_" index names. Weather, unit and
 * locale listeners are added on stage attach, invalidate the layout and are removed on detach.
 */
package yo.lib.mp.gl.ui.timeBar

import kotlin.math.abs
import kotlin.math.floor
import rs.core.CoreConfig
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.now
import rs.core.system.DeviceInfo
import rs.core.time.TimeUtil
import rs.core.unit.UnitSystems
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import yo.core.location.LocationDelta
import yo.core.location.weather.MinMaxTracker
import yo.core.weather.WeatherPeriod
import obralio.FloatDataEntity

class TemperatureLayer(private val timeBar: TimeBar) : UiControl() {
    /**
     * This is the index used to name text fields; doLayout resets it so that each pass reuses
     * fields from txt_0 onward.
     */
    private var labelCounter = 0
    private var direction = 1
    private var font: FontStyle? = null
    /**
     * This is a scratch value that is overwritten for each filler label while interpolating
     * between two forecast periods.
     */
    private val entity = FloatDataEntity()

    override var color = 0xffffff
        set(value) {
            // The setter re-tints every existing child and expects each child to be a TextField.
            if (field == value) return
            field = value
            val n = children.size
            for (i in 0 until n) {
                val label = getChildAt(i) as TextField
                label.multColor = value
            }
        }

    init {
        name = "temperatureLayer"
    }

    private val uiScale: Float
        get() = requireStage().ui.scale

    private val labelSpacing: Float
        get() = uiScale * if (DeviceInfo.isReleaseMode()) 115f / 2f else 90f

    private val weatherListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            val e = event as DeltaEvent
            val delta = e.delta as LocationDelta
            // Deltas that touch neither all data, weather nor current conditions are ignored.
            if (!delta.all && delta.weather == null && !delta.current) return
            this@TemperatureLayer.invalidateLayout()
        }
    }

    private val unitListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            threadController.postLater { this@TemperatureLayer.invalidateLayout() }
        }
    }

    private val localeListener: () -> Unit = {
        threadController.postTask { this@TemperatureLayer.invalidateLayout() }
    }

    /**
     * Returns null for empty or reversed ranges; otherwise the min/max tracker is shifted by the
     * time zone before it is returned.
     */
    private fun loadWeather(fromMs: Long, toMs: Long): MinMaxTracker? {
        val weatherModel = timeBar.momentModel
        val timeZone = timeBar.getTimeModel().timeZone
        if (fromMs < toMs) {
            weatherModel.moment.validate()
            val forecastMinMax = weatherModel.moment.findTemperatureRangeBetween(fromMs, toMs)
            forecastMinMax?.shiftBy(timeZone)
            return forecastMinMax
        }
        return null
    }

    private fun hideLabels() {
        val n = children.size
        for (i in 0 until n) {
            val label = getChildAt(i) as TextField
            label.isVisible = false
        }
    }

    fun setFont(fontStyle: FontStyle?) {
        this.font = fontStyle
    }

    /**
     * Лейблы выравниваются по центру. если лейбл касается края, он отцентровывается
     * за такую ширину чтоб не коснуться края
     */
    private fun placeLabels(fromMs: Long, toMs: Long): Float {
        val scale = requireStage().ui.scale
        val tz = timeBar.getTimeModel().timeZone
        // The time zone is in hours, so a tz of 3 gives 10,800,000 ms. The range is moved back by
        // this amount before the weather is queried, and it is moved back again for each forecast
        // lookup below.
        val tzOffsetMs: Long = (tz * TimeUtil.HOUR).toLong()
        val forecastMinMax = loadWeather(fromMs - tzOffsetMs, toMs - tzOffsetMs)
        val labels = ArrayList<TemperatureLabel>()
        val firstLabelX = timeBar.xForTime(fromMs)
        val lastLabelX = timeBar.xForTime(toMs)
        if (forecastMinMax != null) {
            // Once a tracker exists, both the minimum and the maximum must be present; otherwise
            // error throws.
            val minT = forecastMinMax.min ?: error("Required value was null.")
            val maxT = forecastMinMax.max ?: error("Required value was null.")
            val minTime = minT.time
            val maxTime = maxT.time
            var labelFirst = TemperatureLabel(this, minT.number, timeBar.xForTime(minTime))
            labelFirst.setFlag(true)
            var labelLast: TemperatureLabel? = null
            // If the minimum and maximum are equal, only one anchor label is shown.
            if (maxT.number != minT.number) {
                val secondX = timeBar.xForTime(maxTime)
                // The maximum gets its own label only when it lies more than labelSpacing pixels
                // from the minimum.
                if (abs(secondX - labelFirst.x) > labelSpacing) {
                    labelLast = TemperatureLabel(this, maxT.number, secondX)
                    labelLast.setFlag(true)
                    // The swap keeps the anchors in time order, with the earlier one first.
                    if (maxTime < minTime) {
                        val swap = labelFirst
                        labelFirst = labelLast
                        labelLast = swap
                    }
                }
            }
            labels.add(labelFirst)
            if (labelLast != null) {
                labels.add(labelLast)
            }
        }
        var startX = timeBar.xForTime(fromMs)
        val en = entity
        val forecast = timeBar.location.weatherLocation.forecast
        val n = labels.size
        // Fill the free space before, between and after the min/max labels with forecast temperatures
        if (n >= 0) {
            var lastX = 0f
            var i = 0
            var k = 0
            // With n anchors there are n + 1 segments: one before each anchor and one after the
            // last. Each segment runs from lastX to half a spacing left of the next anchor, or to
            // the range end. Filler labels are inserted at index k, ahead of that anchor, so the
            // list stays ordered by x.
            while (true) {
                // lastX never moves backwards; after an anchor, it resumes half a spacing to the
                // anchor's right.
                if (startX > lastX) {
                    lastX = startX
                }
                val nextX: Float
                if (i == n) {
                    nextX = lastLabelX
                } else {
                    val label = labels[k]
                    val centeredPixelX = label.x - labelSpacing / 2
                    startX = label.x + labelSpacing / 2
                    nextX = centeredPixelX
                }
                // If there is no room before this anchor, nothing is inserted and k just steps
                // past it.
                if (nextX < lastX) {
                    k++
                } else {
                    val d = nextX - lastX
                    // For example, d = 250 with a spacing of 90 gives a count of 2, at lastX +
                    // 62.5 and lastX + 187.5.
                    val count = floor((d / labelSpacing).toDouble()).toInt()
                    for (j in 0 until count) {
                        val pixelX = (j + 0.5f) / count * d + lastX
                        var time = timeBar.timeAtX(pixelX)
                        // Times past the range end are clamped so that the lookup stays inside the
                        // range.
                        if (time > toMs) {
                            time = toMs
                        }
                        val offsetTime = time - tzOffsetMs
                        val periodIndex = forecast.indexAt(offsetTime)
                        // Positions outside the forecast periods get no label.
                        if (periodIndex == -1) continue
                        val period = forecast.getIntervals()[periodIndex]
                        en.copyFrom(period.weatherData.temperature)
                        val nextPeriod = period.next
                        val temperature: Float
                        if (nextPeriod != null) {
                            // The fraction is the elapsed share of the period; for example, 1 h
                            // into a 3 h period gives 0.333 of the way to the next period's
                            // temperature.
                            val fraction = (offsetTime - period.startMs).toFloat() / (period.endMs - period.startMs)
                            en.lerpFrom(nextPeriod.weatherData.temperature, fraction)
                            temperature = en.value
                        } else {
                            temperature = period.weatherData.temperature.value
                        }
                        val temperatureLabel = TemperatureLabel(this, temperature, pixelX)
                        labels.add(k, temperatureLabel)
                        k++
                    }
                    // This steps k past the anchor that closed this segment.
                    k++
                }
                if (i == n) break
                i++
            }
        }
        return arrangeLabels(firstLabelX, labels)
    }

    private fun arrangeLabels(leadingX: Float, labels: ArrayList<TemperatureLabel>): Float {
        var minLeftX = leadingX
        val n = labels.size
        // This is the minimum gap between adjacent labels, 16 px times the UI scale.
        val width = 16f * this.uiScale
        // When the bar is expanded, the next day's start is a boundary that labels are kept from
        // straddling; NaN turns that check off.
        val viewDayStartX = if (timeBar.isExpanded()) {
            val viewDayStartMs = timeBar.getTimeModel().dayStart + TimeUtil.DAY
            timeBar.xForTime(viewDayStartMs)
        } else Float.NaN

        for (i in 0 until n) {
            val label = labels[i]
            val name = "txt_" + (labelCounter)
            labelCounter++
            val tf = getOrCreateLabel(name)
            val t = label.temperature
            if (t.isNaN()) {
                tf.isVisible = false
                // A NaN temperature hides the field without advancing minLeftX, so the next label
                // may take its place.
                continue
            } else {
                var s = UnitSystems.formatAspectValue("temperature", t, false)
                // A degree sign is added only when the unit system's own formatting lacks one.
                if (!UnitSystems.getCurrentSystem().hasDegreeSign()) {
                    s += "\u00B0"
                }
                tf.text = s
                tf.isVisible = true
                tf.multColor = color
            }
            var leftX = label.x - tf.width / 2
            // Each label is centred on its x but pushed right so it never overlaps the previous
            // one.
            if (leftX < minLeftX) leftX = minLeftX
            val gap = width / 2
            if (!viewDayStartX.isNaN()) {
                val nextViewDayStartX = viewDayStartX + gap
                // A label that overlaps the ±gap band around the day boundary is moved wholly to
                // one side, chosen by its centre. For example, with the boundary at 300, a gap of
                // 8, a width of 40 and leftX at 290, the centre 310 is right of 300, so leftX
                // becomes 308.
                if (leftX < nextViewDayStartX && leftX + tf.width > viewDayStartX - gap) {
                    leftX = if (leftX + tf.width / 2 < viewDayStartX) {
                        viewDayStartX - tf.width - gap
                    } else {
                        nextViewDayStartX
                    }
                }
            }
            if (tf.isVisible) {
                tf.x = timeBar.mirrorX(leftX)
                if (timeBar.isRtl()) {
                    // In right-to-left layouts the mirrored left edge becomes the right edge, so
                    // the width is subtracted.
                    tf.x = tf.x - tf.width
                }
            }
            // The next label must start at least one gap past this label's right edge; the final
            // value is returned.
            minLeftX = leftX + tf.width + width
        }
        return minLeftX
    }

    private fun getOrCreateLabel(name: String): TextField {
        var tf = getChildByNameOrNull(name) as TextField?
        if (tf == null) {
            // setFont must be called before the first layout that needs a new field.
            tf = TextFieldFactory.create(font ?: error("Required value was null."))
            tf.name = name
            this.addChild(tf)
        }
        return tf
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val t1 = now()
        timeBar.location.dispatcher.addListener(weatherListener)
        UnitSystems.changeEvent.addListener(unitListener)
        LocalizedStrings.localeChangedEvent.subscribe(localeListener)
        if (CoreConfig.isDebug) {
            log("TemperatureLayer, enabled, ms=" + (now() - t1))
        }
    }

    override fun doStageRemoved() {
        timeBar.location.dispatcher.removeListener(weatherListener)
        UnitSystems.changeEvent.removeListener(unitListener)
        LocalizedStrings.localeChangedEvent.unsubscribe(localeListener)
        super.doStageRemoved()
    }

    override fun doLayout() {
        val width = timeBar.width
        if (width == 0f) return
        val height = timeBar.height
        if (height == 0f) return
        direction = if (LocalizedStrings.rightToLeft) -1 else 1
        hideLabels()
        labelCounter = 0
        val timeModel = timeBar.getTimeModel()
        val fromMs: Long
        val toMs: Long
        // When expanded, the range starts one hour after the window start and ends at the time
        // under this layer's width minus the side margin; otherwise it covers the model's whole
        // day.
        if (timeBar.isExpanded()) {
            val expandedFromTime = timeBar.getWindowStartMs()
            fromMs = expandedFromTime + TimeUtil.HOUR
            toMs = timeBar.timeAtX(this.width - timeBar.getSideMargin())
        } else {
            fromMs = timeModel.dayStart
            toMs = fromMs + TimeUtil.DAY
        }
        placeLabels(fromMs, toMs)
    }

    /**
     * Holds one label's temperature and pixel x; the flag marks the min/max anchors.
     */
    class TemperatureLabel(private val host: TemperatureLayer, val temperature: Float, val x: Float) {
        fun setFlag(v: Boolean) {
            flag = v
        }

        private var flag = false
    }
}
