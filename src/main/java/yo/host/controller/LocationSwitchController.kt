/*
 * Holds the widget's shown location id, a moment and a small int-keyed value store, and announces
 * each change through changeEvent. updateLocation sets the id and moment and fires at once, then
 * arms two timers: homeTimer while the moment is not live, and awayTimer while the location is not
 * "#home". homeTimer's tick clears the values and returns the moment to live time. awayTimer's
 * tick switches to "#home", adopts that location's time zone and also goes live.
 */
package yo.host.controller

import rs.core.event.FunctionSignal
import rs.core.time.Moment
import rs.core.time.RsTimer
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.host.HostApp
import yo.host.WidgetMomentChangeEvent

/**
 * Keeps the current location id and its moment. Timers return the moment to live time
 * and the location to home.
 */
class LocationSwitchController {
    @JvmField
    var changeEvent = FunctionSignal<WidgetMomentChangeEvent>()
    val moment = Moment()
    private val intValues = android.util.SparseIntArray()
    /**
     * Starts at "#home", so awayTimer is only armed once another id is set.
     */
    var locationId: String? = "#home"
        private set
    private val homeTimer = RsTimer(60000L, 1)
    private lateinit var awayTimer: RsTimer

    fun getValue(key: Int): Int {
        return intValues.get(key, 0)
    }

    fun setValue(key: Int, value: Int) {
        intValues.put(key, value)
    }

    fun updateLocation(locationId: String?, moment: Moment) {
        this.locationId = locationId
        this.moment.assign(moment)
        postState()

        // cancel and then start restart the countdown, so each new non-live moment gets a full
        // wait. A live moment stops any pending return to live time.
        if (!moment.isLive) {
            homeTimer.cancel()
            homeTimer.start()
        } else {
            if (homeTimer.isRunning) {
                homeTimer.stop()
            }
        }

        if (locationId != "#home") {
            awayTimer.cancel()
            awayTimer.start()
        } else {
            if (awayTimer.isRunning) {
                awayTimer.stop()
            }
        }

    }

    private fun postState() {
        val event = WidgetMomentChangeEvent(locationId, moment)
        changeEvent.fire(event)
    }

    init {
        homeTimer.tickEvent.listen { resetAndPost() }
        // awayTimer is created in the constructor, so it exists before updateLocation can reach
        // its cancel or stop calls.
        awayTimer = RsTimer(120000L, 1)
        awayTimer.tickEvent.listen { updateHomeLocation() }
    }

    private fun resetAndPost() {
        intValues.clear()
        moment.setLive()
        postState()
    }


    private fun updateHomeLocation() {
        val info: LocationInfo
        if (locationId == "#home") return
        locationId = "#home"
        // The non-null assertion throws if the location manager cannot resolve "#home".
        val resolvedId = HostApp.model.locationManager.resolveId(locationId)!!
        info = LocationInfos.get(resolvedId)
        intValues.clear()
        moment.timeZone = info.timeZone
        moment.setLive()
        postState()
    }

}
