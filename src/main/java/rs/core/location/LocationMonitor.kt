package rs.core.location

import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.event.UnitSignal

/**
 * A source of the device's location. While monitoring and not paused, the subclass delivers
 * fixes through onLocation; createRequestTask() asks once for the last known fix. readySignal
 * fires when the source becomes available.
 */
abstract class LocationMonitor {
    companion object {
        @JvmField var debug = false
        @JvmField var quietLogging = false
    }

    private val locationSignal = FunctionSignal<LocationData?>()
    private val errorSignal = FunctionSignal<RsError>()
    private val readySignal = UnitSignal()
    private var location: LocationData? = null
    private var available = false
    private var initialized = false
    private var monitoring = false
    private var paused = false

    /** In the foreground fixes are asked for with high accuracy. */
    var isForeground = true

    fun getLocationSignal(): FunctionSignal<LocationData?> = locationSignal
    fun getErrorSignal(): FunctionSignal<RsError> = errorSignal
    fun getReadySignal(): UnitSignal = readySignal

    /** The last fix delivered. */
    fun getLocation(): LocationData? = location

    fun isAvailable(): Boolean = available
    fun isHighAccuracy(): Boolean = isForeground
    fun isMonitoring(): Boolean = monitoring

    protected fun setAvailable(value: Boolean) {
        if (available == value) return
        available = value
        if (value) readySignal.fire()
    }

    fun setError(error: RsError) {
        errorSignal.fire(error)
    }

    protected fun onLocation(data: LocationData?) {
        location = data
        locationSignal.fire(data)
    }

    protected fun notifyLocation(data: LocationData?) = onLocation(data)

    fun startMonitoring() {
        if (monitoring) return
        monitoring = true
        if (!initialized) {
            initialized = true
            onInit()
        }
        if (!paused) begin()
    }

    fun stopMonitoring() {
        if (!monitoring) return
        monitoring = false
        if (!paused) end()
    }

    fun pause() {
        if (paused) return
        paused = true
        if (monitoring) end()
    }

    fun resume() {
        if (!paused) return
        paused = false
        if (monitoring) begin()
    }

    /** Applies changed settings to running updates. */
    fun refresh() {
        onRefresh()
        onConfigChanged()
    }

    fun dispose() = stopMonitoring()

    fun createRequestTask(): LocationTask = createTask()

    private fun begin() {
        onStart()
        onResume()
    }

    private fun end() {
        onStop()
        onPause()
    }

    protected abstract fun createTask(): LocationTask

    // Subclasses start and stop their updates in the pair of hooks they prefer.
    protected open fun onInit() {}
    protected open fun onStart() {}
    protected open fun onStop() {}
    protected open fun onResume() {}
    protected open fun onPause() {}
    protected open fun onRefresh() {}
    protected open fun onConfigChanged() {}
}

