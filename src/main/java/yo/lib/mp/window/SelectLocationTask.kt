/*
 * Switches the scene to a new location as a composite task: resolve the location, fetch its info
 * from the server when it isn't cached, start a current-weather load, pick a landscape, and swap
 * that landscape into the view. doInit adds a ThreadSwitchTask whose runnable runs through the app
 * thread controller. The runnable either calls selectLandscape directly or adds a
 * LocationInfoLoadTask whose listener calls it. When the thread-switch task succeeds,
 * finishListener clears the old landscape and adds a LandscapeFactory task if the resolved id
 * differs. doStart hides the view, and doFinish shows it again and installs the loaded landscape
 * unless the task was cancelled or failed.
 */
package yo.lib.mp.window

import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import yo.core.location.LocationInfoLoadTask
import yo.core.location.LocationInfos
import yo.core.location.LocationSelector
import yo.core.location.ServerLocationInfoRequest
import yo.core.weather.WeatherLoadTask
import yo.core.weather.WeatherManager
import yo.lib.mp.gl.landscape.core.LandscapeFactory
import yo.lib.mp.gl.landscape.core.LandscapeTask
import yo.lib.mp.gl.landscape.core.LandscapeView2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

class SelectLocationTask(
    private val location: LocationSelector,
    private val landscapeNest: LandscapeView2,
    val abstractId: String,
) : CompositeTask() {
    /**
     * Written in the doInit runnable and again in selectLandscape; finishListener reads whatever
     * value it holds at that moment.
     */
    private lateinit var resolvedLandscapeId: String
    /**
     * When non-null, selectLandscape uses this id in place of the location's own landscape.
     */
    var landscapeIdOverride: String? = null
    private val resultListener =
        object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                val task = value.task
                // The listener detaches itself and drops the task reference, so a later cancel has
                // nothing to act on. A failed info load never reaches selectLandscape.
                task.onFinishSignal.remove(this)
                locationInfoTask = null
                if (task.isSuccess) {
                    selectLandscape()
                }
            }
        }
    private var loadedLandscape: LandscapeTask? = null


    /**
     * Only a task that is still running gets cancelled; a null or finished task is left alone.
     */
    private fun cancelLocationInfoTask() {
        val t = locationInfoTask
        if (t?.isRunning == true) {
            t.cancel()
        }
    }

    private var locationInfoTask: LocationInfoLoadTask? = null

    /**
     * Location resolve task finished callback.
     * When we can resolve the location (already have it or got it from server)
     * we get here and request location landscape to activate
     */
    private fun selectLandscape() {
        // Must run on the thread-controller's thread; the assertion checks this.
        App.getThreadController().assertThread()

        val model = YoModel
        model.locationManager
        // The current-weather load runs as a child with a 2000 ms timeout and no user retry.
        val weatherRequest = WeatherManager.createWeatherRequest(abstractId, "current")
        weatherRequest.clientItem = "selectLocationTask"
        val weatherLoadTask = WeatherLoadTask(weatherRequest)
        weatherLoadTask.name = weatherLoadTask.name + " from onLocationInfoKnown.SelectLocationTask"
        weatherLoadTask.setTimeoutMs(2000L)
        weatherLoadTask.userCanRetryAfterError = false
        add(weatherLoadTask, true)


        val landscapeManager = model.landscapeManager
        // A native landscape id whose builder is missing from the view's landscape part falls back
        // to the default landscape id.
        resolvedLandscapeId = landscapeIdOverride ?: landscapeManager.resolveLandscapeIdForLocationId(abstractId)
        if (NativeLandscapeIds.isNative(resolvedLandscapeId)) {
            val builder =
                landscapeNest.context.landscapePart.getBuilder(resolvedLandscapeId!!)
            if (builder == null) {
                resolvedLandscapeId = landscapeManager.defaultLandscapeId
            }
        }
        location.selectLocationAsync(abstractId)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // On cancel, the info task is cancelled through a post to the thread controller rather
        // than inline.
        if (isCancelled()) {
            if (locationInfoTask != null) {
                App.getThreadController().post { cancelLocationInfoTask() }
            }
            return
        }
        // The view becomes visible again on every non-cancelled finish, errors included, before
        // the error check.
        landscapeNest.isVisible = true
        if (error != null) return
        if (loadedLandscape == null) return
        landscapeNest.landscape = loadedLandscape!!.landscape
    }

    private val finishListener = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task
            // If the thread-switch task fails, the current landscape is kept.
            if (!task.isSuccess) return
            loadedLandscape = null
            val currentLandscapeId = landscapeNest.landscape.info.id
            // When the ids match, loadedLandscape stays null and doFinish keeps the existing
            // landscape.
            if (resolvedLandscapeId != currentLandscapeId) {
                landscapeNest.clearLandscape()
            }
            val momentModel = landscapeNest.context.momentModel
            momentModel.location.publishPending()
            momentModel.pauseValidation()
            if (resolvedLandscapeId != currentLandscapeId) {
                val landscapeTask =
                    LandscapeFactory.createLandscape(landscapeNest.context, resolvedLandscapeId!!)
                this@SelectLocationTask.add(landscapeTask, true)
                loadedLandscape = landscapeTask
            }
        }
    }

    override fun doInit() {
        super.doInit()
        val t: Task2 =
            ThreadSwitchTask(
                App.getThreadController(),
                object : rs.core.RsRunnable {
                    override fun run() {
                        val m = YoModel
                        val lm = m.locationManager
                        // Throws inside the runnable if the abstract id can't be resolved.
                        val locationId = checkNotNull(lm.resolveId(this@SelectLocationTask.abstractId))
                        resolvedLandscapeId = m.landscapeManager.resolveLandscapeIdForLocationId(this@SelectLocationTask.abstractId)
                        val info = LocationInfos.find(locationId)
                        // Cached info lets the landscape be chosen at once; otherwise a server
                        // info request is added as a child.
                        if (info != null) {
                            selectLandscape()
                        } else {
                            val request = ServerLocationInfoRequest(locationId)
                            request.clientItem = "SelectLocationTask"
                            val task = LocationInfoLoadTask(request)
                            task.name = "LocationInfoLoadTask from SelectLocationTask"
                            task.onFinishSignal.add(resultListener)
                            this@SelectLocationTask.add(task, true)
                            locationInfoTask = task
                        }
                    }
                }
            )
        t.onFinishCallback = finishListener
        add(t)
    }

    override fun doStart() {
        // Hidden before the children start, and shown again in doFinish.
        landscapeNest.isVisible = false
        super.doStart()
    }

    init {
        this.userCanCancel = true
        name = "SelectLocationTask, locationId=$abstractId"
    }
}
