package rs.weather.radar.tile

import rs.core.time.TimeUtil
import rs.core.util.DurationFactory
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.radar.TimesData

/**
 * Provides timeline builders for different radar APIs.
 */
object RadarTileTimes {
    /**
     * Builds timeline according to capabilities data and selected API.
     *
     *
     * @param data radar API capabilities data
     * @return time points from past to future, or null for an unsupported API
     */
    fun loadTimes(
        requestApi: RadarApi,
        data: CapabilitiesData
    ): List<TimeMoment>? {
        // Forecast APIs read their own times; radar APIs also append frames from the 15-minute
        // precipitation forecast.
        return when (requestApi) {
            RadarApi.FORECA_PRECIP_FORECAST_15MIN,
            RadarApi.FORECA_PRECIP_FORECAST -> {
                // Throws IllegalStateException when the capabilities hold no image data or times
                // for this API.
                val imageData = checkNotNull(data.getImageData(requestApi.imageDataKey))
                val timesData = checkNotNull(imageData.times)
                buildTimes(requestApi, timesData)
            }

            RadarApi.FORECA_EU_RADAR,
            RadarApi.FORECA_NA_RADAR,
            RadarApi.FORECA_AUSTRALIA_RADAR,
            RadarApi.FORECA_EASTERN_ASIA_RADAR -> {
                buildCapabilityTimes(requestApi, data)
            }
            else -> null
        }
    }

    @JvmStatic
    fun buildTimes(
        requestApi: RadarApi,
        data: TimesData
    ): List<TimeMoment> {
        // FORECA_PRECIP_FORECAST and any other API not listed here fall through to the window
        // builder.
        return when (requestApi) {
            RadarApi.FORECA_EU_RADAR,
            RadarApi.FORECA_NA_RADAR,
            RadarApi.FORECA_AUSTRALIA_RADAR -> {
                buildRegionalTimes(requestApi, data)
            }

            RadarApi.FORECA_EASTERN_ASIA_RADAR -> {
                buildEasternAsiaTimes(requestApi, data)
            }

            RadarApi.FORECA_PRECIP_FORECAST_15MIN -> {
                buildPrecipTimes(requestApi, data)
            }

            else -> buildWindowTimes(requestApi, data)
        }
    }

    /**
     * Builds a timeline from a few frames before the current one till a few frames after it.
     */
    private fun buildWindowTimes(
        api: RadarApi,
        timesData: TimesData
    ): List<TimeMoment> {
        // Example: current=5, 8 entries, history 2, future 4 gives indexes 3..7, with 5 marked as
        // now.
        val timeList: MutableList<TimeMoment> = ArrayList()
        var futureOverhead = 4
        var historyOverhead = 2
        if (api === RadarApi.FORECA_EU_RADAR
            || api === RadarApi.FORECA_NA_RADAR
            || api === RadarApi.FORECA_AUSTRALIA_RADAR
            || api === RadarApi.FORECA_EASTERN_ASIA_RADAR
        ) {
            futureOverhead = 6
            historyOverhead = 6
        }

        // past
        var startIndex = timesData.current - historyOverhead
        // Near the start of the list the past part is shortened, so current=1 starts at index 0.
        if (startIndex < 0) {
            startIndex = 0
        }
        if (startIndex == timesData.current && timesData.current > 0) {
            startIndex = timesData.current - 1
        }

        // future
        val times: List<String> = checkNotNull(timesData.available)
        val futureIndex = timesData.current + futureOverhead
        var lastIndex: Int = futureIndex
        // Clamped so the future part never reads past the last available entry.
        if (lastIndex >= times.size) {
            lastIndex = times.size - 1
        }

        // fix to shift from negative index
        if (startIndex < 0) {
            while (startIndex < 0) {
                futureOverhead = futureOverhead shr 1
                startIndex = timesData.current - futureOverhead
            }
            lastIndex = futureIndex + (timesData.current - startIndex)
            if (lastIndex >= times.size) {
                lastIndex = times.size - 1
            }
        }


        // line
        var index = startIndex
        while (index <= lastIndex) {
            val time = times[index]
            // The "Z" suffix makes the timestamp string parse as UTC.
            val timeStamp = TimeUtil.parseTimestamp("${time}Z")
            val timeMoment = TimeMoment(timeStamp, api)
            if (index == timesData.current) {
                timeMoment.isNow = true
            }
            timeList.add(timeMoment)
            index++
        }
        return timeList
    }

    /**
     * Builds a timeline for precipitation radar case by the following algorithm:
     * - start from the current timestamp
     * - up to 12 timestamps ahead
     * - up to 4 more timestamps ahead
     *
     */
    private fun buildPrecipTimes(
        api: RadarApi,
        timesData: TimesData
    ): MutableList<TimeMoment> {
        val timeList: MutableList<TimeMoment> = ArrayList()
        val times = checkNotNull(timesData.available)
        val center: Int = timesData.current
        val maxCount = 12
        // Index of the last frame taken by the first pass; it stays at center if none is taken.
        var timeHeadOverhead = center

        // up to 12 timestamps ahead
        val timeStamp: Long = TimeUtil.parseTimestamp(times[center])
        val centerTimeMoment = TimeMoment(timeStamp, api, true)
        timeList.add(centerTimeMoment)
        var prevTimeMillis = centerTimeMoment.timeMillis
        var i = center
        // The center itself fails the "later than center" check, so it is not added twice; 12 more
        // frames at most.
        while (i < times.size && timeList.size < maxCount + 1) {
            val timeMillis = TimeUtil.parseTimestamp(times[i])
            if (timeMillis > centerTimeMoment.timeMillis) {
                val durationMillis = timeMillis - prevTimeMillis
                val duration = DurationFactory.ofMillis(durationMillis)
                // Only full-hour frames are taken, and the gap is measured to the previous
                // available entry, not to the last taken frame.
                if (duration.hours <= 1L
                    && TimeUtil.getMinute(timeMillis) == 0
                    && TimeUtil.getSeconds(timeMillis) == 0
                ) {
                    val timeMoment = TimeMoment(timeMillis, api)
                    timeList.add(timeMoment)
                    timeHeadOverhead = i
                }
            }
            prevTimeMillis = timeMillis
            i++
        }

        // up to 4 more timestamps ahead
        prevTimeMillis = timeList[timeList.size - 1].timeMillis
        // candidate frame, follows each checked timestamp while the reference frame stays
        var candidateMillis = prevTimeMillis
        // Restarts at the last taken frame, whose zero gap only makes it the first candidate.
        var index = timeHeadOverhead
        // Four more frames at most, though the two-frame branch can push the list one past this
        // cap.
        while (index < times.size && timeList.size < maxCount + 5) {
            val timeMillis = TimeUtil.parseTimestamp(times[index])
            if (TimeUtil.getMinute(timeMillis) == 0) {
                val durationMillis = timeMillis - prevTimeMillis
                val duration = DurationFactory.ofMillis(durationMillis)
                // Example: reference 12:00, then 13:00, 14:00, 15:00: only 15:00 is added and
                // becomes the new reference.
                if (duration.hours == 3L) {
                    candidateMillis = timeMillis
                    val timeMoment = TimeMoment(candidateMillis, api)
                    timeList.add(timeMoment)
                    prevTimeMillis = candidateMillis
                } else if (duration.hours <= 3L) {
                    candidateMillis = timeMillis
                } else {
                    // A gap over 3 hours adds the last remembered candidate, unless it is the
                    // reference frame, and this frame.
                    // Example: reference 12:00, then 14:00, 17:00 adds 14:00 and 17:00.
                    var timeMoment = TimeMoment(candidateMillis, api)
                    if (candidateMillis != prevTimeMillis) {
                        timeList.add(timeMoment)
                    }
                    candidateMillis = timeMillis
                    timeMoment = TimeMoment(candidateMillis, api)
                    timeList.add(timeMoment)
                    prevTimeMillis = candidateMillis
                }
            }
            index++
        }
        return timeList
    }

    /**
     * Builds a timeline for Eastern Asia Radar case by the following algorithm:
     * - start from the current time
     * - up to 6 timestamps back
     * - up to 3 timestamps ahead, each within 30 minutes of the previous one
     *
     */
    private fun buildEasternAsiaTimes(
        api: RadarApi,
        timesData: TimesData
    ): List<TimeMoment> {
        val timeList: MutableList<TimeMoment> = ArrayList()
        val times = checkNotNull(timesData.available)
        val center: Int = timesData.current

        //start from the center
        val timeMillis = TimeUtil.parseTimestamp(times[center])
        val centerTimeMoment = TimeMoment(timeMillis, api)
        centerTimeMoment.isNow = true
        timeList.add(centerTimeMoment)

        // up to 6 frames back
        var i = center - 1
        // Frames are inserted at the front so the list stays oldest-first; only :00 and :30 frames
        // count.
        while (i >= 0 && timeList.size < 7) {
            val frameStamp = TimeUtil.parseTimestamp(times[i])
            if (TimeUtil.getMinute(frameStamp) == 0 || TimeUtil.getMinute(frameStamp) == 30) {
                if (TimeUtil.getSeconds(frameStamp) == 0) {
                    val timeMoment = TimeMoment(frameStamp, api)
                    timeList.add(0, timeMoment)
                }
            }
            i--
        }

        // up to 3 frames ahead, each within 30 minutes
        var index = center + 1
        // The cap is on the whole list, so fewer past frames leave room for more than 3 frames
        // ahead.
        while (index < times.size && timeList.size < 10) {
            val frameStamp = TimeUtil.parseTimestamp(times[index])
            val predicateHour = TimeUtil.getMinute(frameStamp) == 0 || TimeUtil.getMinute(frameStamp) == 30
            // The gap is measured to the last taken frame, which keeps the list ascending.
            val lastTimeMoment = timeList[timeList.size - 1]
            val min = DurationFactory
                .ofMillis(frameStamp - lastTimeMoment.timeMillis)
                .minutes
            if (min <= 30 && predicateHour) {
                if (TimeUtil.getSeconds(frameStamp) == 0) {
                    val timeMoment = TimeMoment(frameStamp, api)
                    timeList.add(timeMoment)
                }
            }
            index++
        }
        return timeList
    }

    /**
     * Builds a timeline for radar cases combined with precipitation forecast by the following algorithm:
     * - start from the current frame
     * - up to 6 frames back
     * - frames ahead from the 15-min precipitation forecast while they are within 15 minutes of each other
     * - frames ahead with at least 2-hour step, up to 24 hours from the current frame
     *
     */
    private fun buildCapabilityTimes(
        api: RadarApi,
        capabilitiesData: CapabilitiesData
    ): List<TimeMoment> {
        val timeList: MutableList<TimeMoment> = ArrayList()
        val imageData = checkNotNull(capabilitiesData.getImageData(api.imageDataKey))
        val timesData = checkNotNull(imageData.times)
        val times = checkNotNull(timesData.available)

        //start from the center
        var frameStamp = TimeUtil.parseTimestamp(times[timesData.current])
        val centerTimeMoment = TimeMoment(frameStamp, api)
        centerTimeMoment.isNow = true
        timeList.add(centerTimeMoment)
        // Counts frames per section; each section has its own cap, and the timeline as a whole
        // stops at 21.
        val subList: MutableList<TimeMoment> = ArrayList()
        var index = timesData.current - 1
        // up to 6 frames back
        while (index >= 0
            && timeList.size < 21
            && subList.size < 6
        ) {
            frameStamp = TimeUtil.parseTimestamp(times[index])
            if (TimeUtil.getMinute(frameStamp) == 0 || TimeUtil.getMinute(frameStamp) == 30) {
                if (TimeUtil.getSeconds(frameStamp) == 0) {
                    val timeMoment = TimeMoment(frameStamp, api)
                    timeList.add(0, timeMoment)
                    subList.add(timeMoment)
                }
            }
            index--
        }

        // frames ahead from the 15-min precipitation forecast
        val source = RadarApi.FORECA_PRECIP_FORECAST_15MIN
        val imagePrecipData = checkNotNull(capabilitiesData.getImageData(source.getImageDataKey()))
        val timesPrecipData = checkNotNull(imagePrecipData.times)
        val timesPrecip = checkNotNull(timesPrecipData.available)
        subList.clear()
        // If the forecast pass takes nothing, the 2-hour pass starts just after the forecast's
        // current entry.
        var startIndex = timesPrecipData.current + 1
        // The last element here is the radar center, since past frames went to the front; the
        // first forecast frame must be within 15 minutes of it.
        var lastTime = timeList[timeList.size - 1].timeMillis

        // first key frame 
        index = timesPrecipData.current + 1
        while (index < timesPrecip.size
            && timeList.size < 21
            && subList.size < 12
        ) {
            frameStamp = TimeUtil.parseTimestamp(timesPrecip[index])
            val duration = DurationFactory.ofMillis(frameStamp - lastTime).minutes
            // The first gap over 15 minutes ends the dense part; the rest is left to the 2-hour
            // pass.
            if (duration > 15) {
                break
            }
            lastTime = frameStamp
            if (TimeUtil.getMinute(frameStamp) == 0) {
                // Labelled with the forecast API so these frames are drawn from precipitation
                // tiles, not radar tiles.
                val timeMoment = TimeMoment(frameStamp, source)
                timeList.add(timeMoment)
                subList.add(timeMoment)
            }
            // the next part starts again from the last checked frame
            startIndex = index
            index++
        }

        // last timestamps with 2-hour step
        subList.clear()
        index = startIndex
        while (index < timesPrecip.size
            && timeList.size < 21
            && subList.size < 12
        ) {
            var lastTimeMoment = timeList[timeList.size - 1]
            var diff: Long = lastTimeMoment.timeMillis - centerTimeMoment.timeMillis
            // Checked before adding, so one frame past 24 hours can still be added. Example: last
            // frame at +23h, next at +25h: +25h is added, then the loop stops.
            if (DurationFactory.ofMillis(diff).hours > 24) {  // limit by 24 hours
                break
            }
            frameStamp = TimeUtil.parseTimestamp(timesPrecip[index])
            if (TimeUtil.getMinute(frameStamp) == 0) {
                lastTimeMoment = timeList[timeList.size - 1]
                diff = frameStamp - lastTimeMoment.timeMillis
                // Example: after 13:00, frames at 14:00 and 15:00 give only 15:00.
                if (DurationFactory.ofMillis(diff).hours >= 2) {
                    val timeMoment = TimeMoment(frameStamp, source)
                    timeList.add(timeMoment)
                    subList.add(timeMoment)
                }
            }
            index++
        }
        return timeList
    }

    /**
     * Builds a timeline for radar regional cases by the following algorithm:
     * - start from the current timestamp
     * - up to 6 timestamps back
     * - up to 3 timestamps ahead, each within 30 minutes of the previous one
     * - up to 7 more timestamps ahead, each more than 1 hour after the previous one
     *
     */
    private fun buildRegionalTimes(
        api: RadarApi,
        timesData: TimesData
    ): MutableList<TimeMoment> {
        val timeList: MutableList<TimeMoment> = ArrayList()
        val times = checkNotNull(timesData.available)
        val center: Int = timesData.current

        //start from the center
        var timeMillis = TimeUtil.parseTimestamp(times[center])
        val centerTimeMoment = TimeMoment(timeMillis, api)
        centerTimeMoment.isNow = true
        timeList.add(centerTimeMoment)

        // up to 6 frames back
        var i = center - 1
        // Six past frames at most, at :00 or :30 with zero seconds, kept oldest-first.
        while (i >= 0 && timeList.size < 7) {
            timeMillis = TimeUtil.parseTimestamp(times[i])
            if (TimeUtil.getMinute(timeMillis) == 0 || TimeUtil.getMinute(timeMillis) == 30) {
                if (TimeUtil.getSeconds(timeMillis) == 0) {
                    val timeMoment = TimeMoment(timeMillis, api)
                    timeList.add(0, timeMoment)
                }
            }
            i--
        }

        // up to 3 frames ahead, each within 30 minutes
        var index = center + 1
        // Total cap of 10, so with fewer past frames more than 3 can be taken ahead.
        while (index < times.size && timeList.size < 10) {
            timeMillis = TimeUtil.parseTimestamp(times[index])
            val predicateHour = TimeUtil.getMinute(timeMillis) == 0 || TimeUtil.getMinute(timeMillis) == 30
            val lastTimeMoment = timeList[timeList.size - 1]
            val min = DurationFactory
                .ofMillis(timeMillis - lastTimeMoment.timeMillis)
                .minutes
            if (min <= 30 && predicateHour) {
                if (TimeUtil.getSeconds(timeMillis) == 0) {
                    val timeMoment = TimeMoment(timeMillis, api)
                    timeList.add(timeMoment)
                }
            }
            index++
        }

        // more frames ahead, each more than 1 hour after the previous one
        index = center + 4
        while (index < times.size && timeList.size < 17) {
            timeMillis = TimeUtil.parseTimestamp(times[index])
            val predicateHour = TimeUtil.getMinute(timeMillis) == 0
            val lastTimeMoment = timeList[timeList.size - 1]
            val h = DurationFactory
                .ofMillis(timeMillis - lastTimeMoment.timeMillis)
                .hours
            // The gap is measured to the last taken frame, so the hours must be above 1 and the
            // list stays ascending.
            if (predicateHour && h > 1) {
                if (TimeUtil.getSeconds(timeMillis) == 0) {
                    val timeMoment = TimeMoment(timeMillis, api)
                    timeList.add(timeMoment)
                }
            }
            index++
        }
        return timeList
    }
}
