package yo.lib.mp.gl.landscape.context

import rs.core.CoreConfig
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.unit.UnitSystems
import yo.core.location.LocationDelta
import yo.core.location.LocationSelector

/**
 * Maps the current location info to a coarse region and fires locationEvent, passing the tracker,
 * only when the region changes.
 */
class LocationRegionTracker(context: LandscapeContext) {
    enum class Region {
        RUSSIA,

        /**
         * Commonwealth of Independent States.
         */
        CIS,

        WEST,
    }

    private val landscapeContext: LandscapeContext

    private val locationChangeEvent: FunctionSignal<LocationRegionTracker>

    init {
        this.locationChangeEvent = FunctionSignal()
        landscapeContext = context
    }

    /**
     * Stays RUSSIA until location info is first available.
     */
    var region: Region = Region.RUSSIA
        private set
    val location: LocationSelector
        get() = landscapeContext.locationState

    val locationEvent: FunctionSignal<LocationRegionTracker>
        get() = this.locationChangeEvent

    fun subscribe() {
        location.dispatcher.unsubscribe(::onLocationChange)
    }

    fun init() {
        // Subscribes before the first update so a change arriving in between is not lost.
        location.dispatcher.subscribe(::onLocationChange)
        updateRegion()
    }

    private fun onLocationChange(e: Any?) {
        val event = e as DeltaEvent
        val delta = event.delta as LocationDelta
        // Deltas touching neither location nor info leave the region as it is.
        if (!delta.locationChanged && delta.infoChanged == null) {
            return
        }
        updateRegion()
    }

    private fun setRegion(region: Region) {
        if (this.region == region) {
            return
        }
        this.region = region
        this.locationChangeEvent.fire(this)
    }

    private fun updateRegion() {
        // Without location info the previous region is kept.
        val info = location.getCurrentInfo() ?: return
        // Special and ignored locations, and the "russia" unit system when unit checks are on,
        // take RUSSIA ahead of the CIS test.
        val region: Region = if (
            info.isSpecial() || info.isIgnored() ||
            CoreConfig.useUnitCheck && (UnitSystems.currentSystem.id == "russia")
        ) {
            Region.RUSSIA
        } else if (info.isCis()) {
            Region.CIS
        } else {
            Region.WEST
        }
        setRegion(region)
    }

    companion object
}

