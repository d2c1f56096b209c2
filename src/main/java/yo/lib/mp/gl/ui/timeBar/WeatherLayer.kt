/*
 * Lays out a row of weather forecast icons along the time bar, one per forecast interval, plus a
 * larger live icon for the current moment when the bar is expanded. doLayout hides every pooled
 * icon, then runs layoutRange for one or two time ranges. layoutRange positions icons, resolves
 * collisions by hiding or shifting them, and calls placeIconsUpTo to fill wide gaps with extra
 * icons. sortIconsByX then orders visible children by x, and updateSummaries walks them left to
 * right, mirroring positions for right-to-left locales and widening each precipitation icon's
 * severity and maximum value. Location and live-weather events trigger relayout while the layer is
 * on stage.
 */
package yo.lib.mp.gl.ui.timeBar

import rs.core.severe
import rs.core.logInfo
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.time.TimeUtil
import rs.core.App
import rs.core.CoreConfig
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.FrameSequenceTexture
import yo.core.location.moment.MomentModel
import yo.core.location.LocationDelta
import yo.core.weather.WeatherIconCodes
import yo.core.weather.WeatherSeverity
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.ui.weather.WeatherIcon
import yo.lib.mp.model.YoModel

/**
 * Takes its location, forecast, time model and time-to-x mapping from timeBar; every icon is a
 * child WeatherIcon, so children serve both as the icon pool and as the draw list.
 */
class WeatherLayer(private val timeBar: TimeBar) : UiControl() {
    /**
     * Small icon frames are shared by every pooled forecast icon, while the large set is used only
     * by the live icon; doDispose releases both.
     */
    private val smallIconContainer: FrameSequenceTexture
    private val largeIconContainer: FrameSequenceTexture
    /**
     * Next pool index for obtainIcon; doLayout resets it to 0 so the same named children are
     * reused instead of new ones being added.
     */
    private var iconCounter = 0
    private val locationDeltaListener: ObjectEventListener<Any?>
    /**
     * Assigned in doStageAdded; doStageRemoved and layoutRange read it, so they must run only
     * after the layer has been added to a stage.
     */
    private lateinit var liveMomentModel: MomentModel
    /**
     * Set by markLayoutDirty and cleared at the start of doLayout.
     */
    private var layoutDirty = false
    private val liveMomentListener: ObjectEventListener<Any?>
    /**
     * While false, layoutRange hides or shifts overlapping icons and hides adjacent icons with the
     * same code.
     */
    private var overlapAllowed = false

    init {
        name = "weatherLayer"
        smallIconContainer = FrameSequenceTexture(
            YoStage.instance.textStyle.getTextures("weather_icons"))
        largeIconContainer = FrameSequenceTexture(
            YoStage.instance.textStyle.getTextures("weather_icons_large"))

        locationDeltaListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                // The cast requires the dispatcher to deliver a DeltaEvent carrying a
                // LocationDelta; any other payload throws ClassCastException.
                val delta = (value as DeltaEvent).delta as LocationDelta
                // Deltas that change neither the current location, its weather nor its info do not
                // trigger a relayout.
                if (!delta.sourceChanged && delta.weather == null && delta.infoChanged == null) {
                    return
                }
                invalidateLayout()
            }
        }
        liveMomentListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                // Live weather changes only mark the layout dirty and request a redraw, whereas
                // location deltas call invalidateLayout.
                markLayoutDirty()
            }
        }
    }

    /**
     * Widens a precipitation icon's severityName and maxValue over the forecast intervals it
     * stands for: from its own interval up to the one before next's, or up to the next day start
     * when next is null. Matching intervals can only raise these values, never lower them.
     */
    private fun updateIconSummary(prev: WeatherIcon, next: WeatherIcon?) {
        val forecast = timeBar.location.weatherLocation.forecast
        // Index of the interval containing the next day start; if that time has no interval it is
        // -1 and the scan below is skipped.
        val timelineEnd = forecast.indexAt(timelineStart())

        if (WeatherIconCodes.isPrecipitation(prev.iconCode) && !java.lang.Float.isNaN(prev.maxValue)) {
            var from: Int
            val type = WeatherIconCodes.precipitationTypeOf(prev.iconCode)
            from = forecast.indexAt(prev.getTime())
            if (from == -1) {
                // not found, start from the first interval
                from = 0
            }
            // Stopping one interval before next's interval assigns each interval to a single icon.
            // Example: prev at index 3 and next at index 6 scan intervals 3 to 5.
            val to = next?.let { forecast.indexAt(it.getTime()) - 1} ?: timelineEnd
            var severityStr = prev.severityName
            var maxT = prev.maxValue

            // to can fall below from, for example -1 - 1 = -2 when next's time has no interval;
            // then nothing is scanned and prev keeps its values.
            if (from <= to) {
                for (i in from..to) {
                    val interval = forecast.getIntervals()[i]
                    val yoStage = requireStage() as YoStage
                    val isDaytime = isDaytime(interval.startMs)

                    val weather = interval.weatherData
                    // Each interval's icon code is recomputed with its own day or night flag so
                    // that its precipitation type and intensity can be compared with prev's.
                    val unitMatrix = yoStage.weatherModel.getIconId(weather, !isDaytime)
                    val type2 = WeatherIconCodes.precipitationTypeOf(unitMatrix)
                    val severity = WeatherIconCodes.intensityOf(unitMatrix)
                    val t = weather.temperature.value


                    if (type == type2) {
                        // A null severity compares as an empty name, so the first matching
                        // interval whose intensity ranks above it replaces it.
                        if (WeatherSeverity.compareIntensityNames(severity, severityStr ?: "") > 0) {
                            severityStr = severity
                        }
                        if (t > maxT) {
                            maxT = t
                        }
                    }
                }
            }
            prev.maxValue = maxT
            prev.severityName = severityStr
        }
    }

    /**
     * Adds up to four extra icons between the right edge of icon and endX, evenly spaced and each
     * showing the forecast at its own x.
     */
    private fun placeIconsUpTo(icon: WeatherIcon?, endX: Float, isTwoWay: Boolean = false) {
        if (icon == null) {
            return
        }
        if (java.lang.Float.isNaN(endX)) {
            severe("endX is NaN")
            return
        }
        val density = requireStage().ui.scale
        val zone = timeBar.getTimeModel().timeZone
        // dx lets neighbours overlap by 2 density units on each side; minStep is the icon width
        // less that overlap on both sides.
        val dx = 2 * density
        val xFrom = icon.x + DisplayUtils.getWidth(icon) - dx
        val minStep = DisplayUtils.getWidth(icon) - 2 * dx
        val deltaX = endX - xFrom
        val factor = if (isTwoWay) 0.5f else 1.5f
        // Example: an icon 30 wide at density 1 gives dx 2 and minStep 26. With deltaX 100,
        // one-way spacing gives floor(100 / 65) = 1 icon and dx2 = (100 - 26) / 2 = 37; two-way
        // spacing gives floor(100 / 39) = 2 icons and dx2 = (100 - 52) / 2 = 24.
        var iconCount = Math.floor((deltaX / (minStep + factor * minStep)).toDouble()).toInt()
        if (iconCount > 4) {
            iconCount = 4
        }
        var dx2 = deltaX - minStep * iconCount
        dx2 /= (iconCount + 1).toFloat()
        // Two-way spacing divides the slack by iconCount rather than iconCount + 1, leaving no gap
        // after the last icon, so the row runs up to endX.
        if (isTwoWay) {
            dx2 = deltaX - minStep * iconCount
            dx2 /= iconCount.toFloat()
        }
        val targetX = xFrom + dx2
        val forecast = timeBar.location.weatherLocation.forecast
        for (i in 0 until iconCount) {
            val x = i * (minStep + dx2) + targetX
            // Subtracting the zone offset in hours turns the bar's time into the unshifted time
            // the forecast uses; points without a forecast interval get no icon.
            val ms = timeBar.timeAtX(x) - (TimeUtil.HOUR * zone).toLong()
            val interval = forecast.getIntervalAt(ms) ?: continue
            val isDaytime = isDaytime(ms)
            val icon2 = obtainIcon()
            icon2.setTime(ms)
            icon2.setWeather(interval.weatherData, isDaytime)
            icon2.x = x
            icon2.y = icon.y
        }
    }

    /**
     * The sun is up at the current location at the UTC time gmt.
     */
    private fun isDaytime(gmt: Long): Boolean {
        val info = timeBar.location.requireCurrentInfo()
        return info.isDay(TimeUtil.gmtToLocal(gmt, info.timeZone))
    }

    /**
     * Start of the day after the time model's day start, moved back by the zone offset in hours,
     * giving the unshifted time used for forecast lookups.
     */
    private fun timelineStart(): Long {
        val timeModel = timeBar.getTimeModel()
        val zone = timeModel.timeZone
        return timeModel.getDayStart() + TimeUtil.DAY - (TimeUtil.HOUR * zone).toLong()
    }

    /**
     * Lays out icons for the forecast intervals from minMoment to maxTime, placing the live icon
     * first when an expanded range starts today. Each icon starts centred on its interval start;
     * collisions with the live icon and with the previous icon are then resolved, and gaps are
     * filled.
     */
    private fun layoutRange(minMoment: Long, maxTime: Long) {
        check(!TimeUtil.isInvalidTime(maxTime))
        val k = requireStage().ui.scale
        val now = App.timeMs()
        val zone = timeBar.getTimeModel().timeZone
        /**
         * min day start time
         */
        val dayStart1 = TimeUtil.Companion.startOfDay(minMoment)
        /**
         * current local time
         */
        val dayStart2 = TimeUtil.localTimeMs(zone)
        val isExpanded = timeBar.isExpanded()
        var isAbbreviated = false
        // Abbreviated means the expanded range starts on a day other than today's local day. Such
        // a range gets no live icon, and its icons stay at least a side margin away from the range
        // start.
        if (isExpanded && TimeUtil.Companion.startOfDay(minMoment) != TimeUtil.Companion.startOfDay(dayStart2)) {
            isAbbreviated = true
        }
        val dayStart1X = timeBar.xForTime(minMoment)
        var x1 = dayStart1X
        if (isAbbreviated) {
            x1 = dayStart1X + timeBar.getSideMargin()
        }
        val dayStart1NextMs = dayStart1 + TimeUtil.DAY
        // 86100000 ms is 23 h 55 min, so icons in an expanded range are clamped to end just before
        // the next day start.
        val dayStart1NextEndMs = dayStart1 + 86100000L
        val dayStart1NextXEnd = timeBar.xForTime(dayStart1NextEndMs)
        var liveIcon: WeatherIcon? = null
        var liveIconXFrom = java.lang.Float.NaN
        if (isExpanded && !isAbbreviated) {
            liveIcon = obtainLiveIcon()
            liveIcon.setTime(TimeUtil.currentTime())
            val weather = liveMomentModel.weather
            val isDayTime = isDaytime(TimeUtil.currentTime())
            liveIcon.setWeather(weather, isDayTime)
            val dayStart2X = timeBar.xForTime(dayStart2)
            liveIconXFrom = dayStart2X
            // The live icon sits left of the now position by 2 density units plus half its width,
            // and is raised above the regular icons.
            liveIcon.x = dayStart2X - 2f * k - DisplayUtils.getWidth(liveIcon) / 2f
            liveIcon.y = -4f * k
        }
        val intervals = timeBar.location.weatherLocation.forecast.getIntervals()
        // Expanded ranges are looked up from their exact start; collapsed ranges are looked up
        // from the start of minMoment's day.
        var indexFrom = if (isExpanded)
            timeBar.location.weatherLocation.forecast
                .indexAt(TimeUtil.Companion.toZonedMs(minMoment, zone))
        else
            timeBar.location.weatherLocation.forecast
                .indexAt(TimeUtil.Companion.toZonedMs(dayStart1, zone))
        var indexTo = timeBar.location.weatherLocation.forecast.indexAt(TimeUtil.Companion.toZonedMs(maxTime, zone))
        // If only one end of the range has forecast data, the other end is clamped to the first or
        // last interval; with no data at the start, nothing is laid out.
        if (indexFrom == -1 && indexTo != -1) {
            indexFrom = 0
        }
        else if (indexFrom != -1 && indexTo == -1) {
            indexTo = intervals.size - 1
        }
        if (indexFrom == -1) return // no data available
        var prevIcon: WeatherIcon? = null
        var prevPrevIcon: WeatherIcon? = null
        var hasOverlap = false
        // prevPrevIcon holds the previous iteration's icon, or null once it has been dropped, and
        // moves into prevIcon after the gap before it is filled. hasOverlap records that the last
        // icon was shifted right.
        for (i in indexFrom..indexTo) {
            val interval = intervals[i]
            val zoneOffsetMs = (TimeUtil.HOUR * zone).toLong()
            // tStartMs and tEndMs are zone-shifted for xForTime; tStartIconMs is the unshifted
            // interval start given to the icon.
            var tStartMs = interval.startMs + zoneOffsetMs
            val tEndMs = interval.endMs + zoneOffsetMs
            val tStartIconMs = tStartMs - zoneOffsetMs


            // Pulls the icon one second before maxTime so that an interval starting at or after
            // the range end still lands inside an expanded range.
            if (isExpanded && tStartMs >= maxTime) {
                tStartMs = maxTime - 1000L
            }
            val xFrom = timeBar.xForTime(tStartMs)
            val x2 = timeBar.xForTime(if (isExpanded && tEndMs >= dayStart1NextMs) dayStart1NextEndMs else tEndMs)
            // No icon is centred before x1, which is the range start plus the side margin when the
            // range is abbreviated.
            var curXFrom = if (xFrom < x1) x1 else xFrom
            val isDaytime = isDaytime(interval.startMs)
            var icon: WeatherIcon?
            icon = obtainIcon()
            icon.setTime(tStartIconMs)
            icon.setWeather(interval.weatherData, isDaytime)
            val sameIcon = prevIcon != null && icon.iconCode == prevIcon.iconCode

            // check intersection with live icon if any
            if (isExpanded && !java.lang.Float.isNaN(liveIconXFrom)) {
                checkNotNull(liveIcon)
                val liveIconXTo = liveIcon.x + DisplayUtils.getWidth(liveIcon)
                val liveIconReserve = liveIconXTo + DisplayUtils.getWidth(icon) / 2f
                // liveIconReserve is the live icon's right edge plus half an icon width; an icon
                // centred before it would overlap the live icon.
                if (curXFrom < liveIconReserve) {
                    // may intersect, slide an icon to the next bucket
                    if (liveIcon.iconCode == icon.iconCode) {
                        // to prevent repeat of the same icon
                        icon.isVisible = false
                    } else {
                        // 1800000 ms is 30 minutes, so the icon moves to half an hour after now.
                        // Level-0 icons go right after the reserve instead; higher-level icons
                        // stay at the half-hour mark and push the live icon left when needed.
                        val nextHourX = timeBar.xForTime(dayStart2 + 1800000L)
                        curXFrom = nextHourX
                        val iconLevel = WeatherIconCodes.iconLevelOf(icon.iconCode)
                        if (iconLevel == 0) {
                            // move this icon to the next possible position right after live icon
                            curXFrom = liveIconReserve
                        } else {
                            val nextPossibleX = nextHourX - DisplayUtils.getWidth(icon) / 2 + 4 * k
                            if (liveIcon.x + DisplayUtils.getWidth(liveIcon) > nextPossibleX) {
                                liveIcon.x = nextPossibleX - DisplayUtils.getWidth(liveIcon)
                            }
                        }
                    }
                }
            }
            // Icons reaching past the clamped day end plus the side margin are hidden, but they
            // still take part in the overlap checks below.
            if (curXFrom + DisplayUtils.getWidth(icon) > dayStart1NextXEnd + timeBar.getSideMargin() && icon != liveIcon) {
                icon.isVisible = false
            }
            // Centred on curXFrom and truncated to whole pixels.
            icon.x = (curXFrom - DisplayUtils.getWidth(icon) / 2).toInt().toFloat()
            icon.y = (4 * k).toInt().toFloat()
            val iconToCheck = if (prevPrevIcon == null) prevIcon else prevPrevIcon
            val noPadding = 0f

            // Positive when the earlier icon's right edge passes the new icon's left edge.
            // Example: an earlier icon at x 100 with width 30 and a new icon at x 120 give 10.
            val intersectX = if (iconToCheck != null) iconToCheck.x + DisplayUtils.getWidth(iconToCheck) - noPadding - (icon.x + noPadding) else 0f

            if (intersectX > 0 && !overlapAllowed) {
                // icon to check is iconToCheck and newly added = `icon` intersect,
                // hide one of them
                checkNotNull(iconToCheck)
                val level = WeatherIconCodes.iconLevelOf(icon.iconCode)
                val level2 = WeatherIconCodes.iconLevelOf(iconToCheck.iconCode)
                // The lower iconLevelOf value loses: the earlier icon is hidden and the new icon
                // keeps its place.
                if (level2 < level) {
                    // icon is more important, hide another
                    iconToCheck.isVisible = false
                    hasOverlap = false
                } else {
                    // we still want show icon and move it to the right
                    if (intersectX > (DisplayUtils.getWidth(icon) - 2 * noPadding) / 2 &&
                        hasOverlap && level2 <= level) {
                        // more than half of the icon overlaps and the previous icon was already shifted
                        if (sameIcon) {
                            // A repeated code is dropped, and the earlier icon carries on as the
                            // latest one; if there was none, the shift chain resets.
                            icon.isVisible = false
                            // continue from the previous icon
                            if (prevPrevIcon != null) {
                                icon = prevPrevIcon
                                prevPrevIcon = null
                            } else {
                                hasOverlap = false
                                icon = null
                            }
                        } else if (prevPrevIcon != null) {
                            // hide the previous icon and take its place
                            prevPrevIcon.isVisible = false
                            // The new icon takes the hidden icon's x only when it sits left of it;
                            // otherwise it stays in place and the shift chain ends.
                            if (icon.x + noPadding < iconToCheck.x + noPadding) {
                                icon.x = iconToCheck.x - noPadding
                            } else {
                                hasOverlap = false
                            }
                        } else {
                            hasOverlap = false
                        }
                    } else {
                        // place the new icon right after the previous one
                        icon.x = iconToCheck.x + DisplayUtils.getWidth(iconToCheck) - noPadding
                        // Example: with the overlap of 10 above, the new icon moves to x 130, and
                        // the next iteration knows that a shift has already happened.
                        hasOverlap = true
                    }
                }
            } else {
                hasOverlap = false
            }
            // Once the previous iteration's icon is kept, the gap after the icon before it is
            // filled up to that icon's right edge, and that icon becomes prevIcon.
            if (prevPrevIcon != null && prevPrevIcon.isVisible) {
                placeIconsUpTo(
                    prevIcon, prevPrevIcon.x + DisplayUtils.getWidth(prevPrevIcon) + noPadding
                )
                prevIcon = prevPrevIcon
            }
            if (prevIcon != null && icon != null && icon.isVisible) {
                // Two adjacent kept icons with the same code show as one; later icons are then
                // compared against prevIcon.
                if (prevIcon.iconCode == icon.iconCode && !overlapAllowed) {
                    // same icon, hide the new one
                    icon.isVisible = false
                    hasOverlap = false
                    icon = null
                }
            }
            // On the last interval, the remaining space up to x2 is filled using two-way spacing
            // so that icons reach the end of the range.
            if (i == indexTo && prevIcon != null) {
                // time to add more icons
                if (icon != null && icon.isVisible) {
                    placeIconsUpTo(prevIcon, icon.x + noPadding)
                    placeIconsUpTo(icon, x2, true)
                } else {
                    placeIconsUpTo(prevIcon, x2, true)
                }
            }
            prevPrevIcon = icon
        }
        // Fill icons are added out of order, so visible children are reordered by x before
        // updateSummaries walks them.
        sortIconsByX()
        if (CoreConfig.logTimeBar) {
            logInfo("WeatherLayer.doLayout() ms=" + (App.timeMs() - now))
        }
    }

    /**
     * Walks visible children in child order, which sortIconsByX left in x order, pairing each icon
     * with the next visible one for updateIconSummary.
     */
    private fun updateSummaries() {
        val isRtl = LocalizedStrings.isRightToLeft

        var prev: WeatherIcon? = null
        for (i in 0 until children.size) {
            val icon = children[i] as WeatherIcon
            if (!icon.isVisible) continue
            // Positions are freshly laid out before this runs, so mirroring happens once per
            // layout; hidden icons are not moved.
            if (isRtl) {
                icon.x = getWidth() - icon.x - DisplayUtils.getWidth(icon)
            }
            if (prev != null) {
                // The live icon is never summarized against its right neighbour, but the last
                // visible icon is always summarized up to the timeline end.
                if (prev.name != "icon_live") {
                    updateIconSummary(prev, icon)
                }
            }
            prev = icon
        }
        if (prev != null) {
            updateIconSummary(prev, null)
        }
    }

    /**
     * Returns the pooled child named after iconCounter, creating it with the small textures on
     * first use, so the pool grows only when a layout needs more icons than any earlier layout.
     */
    private fun obtainIcon(): WeatherIcon {
        val name = "icon_${iconCounter}"
        iconCounter++
        var out = getChildByNameOrNull(name) as WeatherIcon?
        if (out == null) {
            out = WeatherIcon(smallIconContainer.subTextures)
            out.name = name
            addChild(out)
        }
        // Resets the visibility, scale and alpha that a pooled icon may carry over from the
        // previous layout.
        out.isVisible = true
        out.scale = 0.9f
        out.alpha = 0.9f
        return out
    }

    /**
     * Returns the single child named icon_live, which uses the large textures; layoutRange sets
     * its position each time it is used.
     */
    private fun obtainLiveIcon(): WeatherIcon {
        val name = "icon_live"
        var out = getChildByNameOrNull(name) as WeatherIcon?
        if (out == null) {
            out = WeatherIcon(largeIconContainer.subTextures)
            out.name = "icon_live"
            addChild(out)
        }
        out.alpha = 1f
        out.isVisible = true
        return out
    }

    /**
     * Each visible child is compared with every earlier visible child and swapped forward past any
     * that lies to its right; hidden children move only when swapped.
     */
    private fun sortIconsByX() {
        // order visible children by x
        children.forEachIndexed { index, item ->
            var i = index
            if (item.isVisible && i != 0) {
                for (j in i - 1 downTo 0) {
                    val item2 = children[j]
                    if (item2.isVisible && item.x < item2.x) {
                        children[j] = item
                        children[i] = item2
                        i = j
                    }
                }
            }
        }
    }

    /**
     * Also requests a redraw, so the layout can be refreshed on the next frame.
     */
    fun markLayoutDirty() {
        layoutDirty = true
        requestRedraw()
    }

    /**
     * Releases both texture sets that the child icons draw from.
     */
    override fun doDispose() {
        smallIconContainer.dispose()
        largeIconContainer.dispose()
    }

    /**
     * Builds a fresh MomentModel on each stage add, listens to its weather, activates it and gives
     * it the debug weather as external weather before requesting the first layout.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        timeBar.location.dispatcher.addListener(locationDeltaListener)

        liveMomentModel = MomentModel(timeBar.location, "WeatherLayer")
        val liveMomentWeather = liveMomentModel.weather
        liveMomentWeather.changeEvent.add(liveMomentListener)
        liveMomentModel.setActive(true)
        liveMomentModel.dayInfo.setExternalWeather(YoModel.debugWeather)
        invalidateLayout()
    }

    /**
     * Undoes doStageAdded in reverse: listeners are removed and the moment model is stopped before
     * the base class detaches.
     */
    override fun doStageRemoved() {
        timeBar.location.dispatcher.removeListener(locationDeltaListener)
        liveMomentModel.weather.changeEvent.remove(liveMomentListener)
        liveMomentModel.stop()
        super.doStageRemoved()
    }

    override fun doLayout() {
        // Nothing is laid out until the time bar has a size; the icons from the previous layout
        // are left as they were.
        if (timeBar.getWidth() == 0f) return
        if (timeBar.getHeight() == 0f) return
        val timeModel = timeBar.getTimeModel()
        val isExpanded = timeBar.isExpanded()
        layoutDirty = false
        val uiDensity = requireStage().ui.scale
        // Every pooled icon starts hidden; only icons that layoutRange obtains again become
        // visible.
        for (o in children) {
            val icon = o as WeatherIcon
            icon.isVisible = false
        }
        setHeight(25 * uiDensity)
        iconCounter = 0
        val dayLengthMs = 86400000L
        val layoutMinTime: Long
        val layoutMaxTime: Long
        // Expanded: from the window start to the next day. Collapsed: the 24 hours from the
        // model's day start.
        if (isExpanded) {
            layoutMinTime = timeBar.getWindowStartMs()
            layoutMaxTime = timeBar.getNextDayMs()
        }
        else {
            layoutMinTime = timeModel.getDayStart()
            layoutMaxTime = layoutMinTime + dayLengthMs
        }
        this.layoutRange(layoutMinTime, layoutMaxTime)
        // When the expanded bar does not show the whole day, a second range runs from the next day
        // to the time at the layer's right edge, continuing the same icon counter.
        if (isExpanded && !timeBar.isAllDayVisible()) {
            val nextDayEnd = timeBar.timeAtX(getWidth())
            check(!TimeUtil.isInvalidTime(nextDayEnd)) { "width=${getWidth()}" }
            layoutRange(layoutMaxTime, nextDayEnd)
        }
        // Runs after both ranges so that summaries see the final order and positions.
        updateSummaries()
    }
}
