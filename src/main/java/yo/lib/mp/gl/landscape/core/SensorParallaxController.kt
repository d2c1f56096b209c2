/*
 * Drives a LandscapeView2 nest for one landscape context. start installs the landscape, the theme
 * colors and the listeners, and posts the sensor and options subscriptions to the app thread.
 * Sensor changes are posted to the location thread, where they shift the landscape view's
 * parallax. pause and resume keep a counter that decides whether the nest plays, and dispose
 * removes the listeners. Subclasses supply the sensor and the option preparation, and are told
 * when a landscape is attached or detached.
 */
package yo.lib.mp.gl.landscape.core

import rs.core.App
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.severe
import rs.lib.mp.sensor.SensorSource
import yo.core.options.GeneralOptions
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

open abstract class SensorParallaxController(nest: LandscapeView2, context: LandscapeContext) {
    private val nest: LandscapeView2 = nest
    private val context: LandscapeContext = context
    private var landscape: Landscape? = null
    private var started = false
    /**
     * Counts pause calls minus resume calls, and the nest plays only while it is zero; for
     * example, two pauses and one resume leave 1, so the nest stays paused.
     */
    private var pauseCount = 0
    @JvmField
    protected var disposed = false

    val navigationCommands = CallbackHolder()

    private val landscapeChangeListener = LandscapeCallback(this)

    private val optionsListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Option changes that arrive after dispose are dropped.
            if (this@SensorParallaxController.disposed) return
            this@SensorParallaxController.applyOptions()
        }
    }

    private val sensorListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Parallax is updated on the location state's thread, not on the thread that fired the
            // sensor event.
            val threadController = this@SensorParallaxController.getNest().context.locationState.getThreadController()
            threadController.postTask { this@SensorParallaxController.updateParallax() }
        }
    }

    private val nestEventListener: (LandscapeChangeEvent) -> Unit = { event -> onLandscapeChangeLambda(this, event) }

    private fun updateParallaxLocal(x: Float, y: Float) {
        val landscapeView = nest.landscape.view
        // A view with zero height, or one that is animating, is left as it is and the reading is
        // not applied.
        if (landscapeView.heightPx == 0 || landscapeView.isAnimating()) {
            return
        }
        landscapeView.applyParallax(x, y)
    }

    private fun updatePlayState() {
        nest.isPlay = (this.pauseCount == 0) && !CoreConfig.playDisabled
    }

    private fun onLandscapeChangeLambda(controller: SensorParallaxController, event: LandscapeChangeEvent) {
        onLandscapeSwitchedTo(controller, event)
    }

    fun onNestEvent(controller: SensorParallaxController, event: LandscapeNestEvent) {
        onNestEventHandle(controller, event)
    }

    private fun registerSensor(controller: SensorParallaxController) {
        val sensor = controller.getSensor()
        if (sensor != null) {
            controller.updateParallax()
            sensor.getOnChange().addListener(controller.sensorListener)
        }
    }

    private fun subscribeOptions(controller: SensorParallaxController) {
        if (controller.disposed) return
        controller.applyOptions()
        YoModel.options.onChange.addListener(controller.optionsListener)
    }

    private fun unsubscribeSensor(controller: SensorParallaxController) {
        controller.getSensor()?.getOnChange()?.removeListener(controller.sensorListener)
    }

    private fun onNestEventHandle(controller: SensorParallaxController, event: LandscapeNestEvent) {
        log("onLandscapeNestEvent(), e.type=" + event.type)
        // Only the openAlarmClock type is acted on; every other type is only logged.
        if (event.type == "openAlarmClock") {
            controller.navigationCommands.getCallback().invoke()
        }
    }

    private fun onLandscapeSwitchedTo(controller: SensorParallaxController, event: LandscapeChangeEvent) {
        // The listener moves from the old landscape to the nest's current one, and the old
        // landscape gets onLandscapeDetached before the switch.
        controller.landscape?.changeEvent?.remove(controller.landscapeChangeListener)
        controller.landscape?.let {
            controller.onLandscapeDetached(it)
        }
        controller.landscape = controller.nest.landscape
        controller.landscape?.changeEvent?.add(controller.landscapeChangeListener)
        controller.updateLandscapeRequest()
    }

    private fun updateLandscapeRequest() {
        onLandscapeAttached(checkNotNull(landscape))
        val id = nest.landscape.requireInfo().id
        // The open count is raised later on the app thread, keyed by the id read now.
        App.getThreadController().postTask { openLandscape(this, id) }
    }

    private fun updateParallax() {
        val sensor = getSensor() ?: throw IllegalStateException("Required value was null.")
        val value = sensor.getValue()

        // An inactive context resets the parallax to a zero offset, while a stopped nest just
        // keeps its last offset.
        if (!nest.context.active) {
            updateParallaxLocal(0f, 0f)
            return
        }
        if (!nest.isPlay) {
            return
        }
        updateParallaxLocal(value.data[0], value.data[1])
    }

    private fun applyOptions() {
        val remoteConfig = YoModel.remoteConfig
        val options = GeneralOptions
        val suspendEnabled = options.getSuspendOption().isEnabled()
        // The parallax flag needs both the remote config switch and the user's option to animate
        // photo landscapes.
        val magicParallax = remoteConfig.getBoolean("photo_landscape_magic_parallax") && options.animatePhotoLandscapes
        val medMaskPercent = remoteConfig.medMaskPercent
        prepareOptions()
        // Options are read on the calling thread, and the nest context is changed later on the
        // nest's thread with the captured values.
        nest.threadController.post {
            val nestContext = getNest().context
            nestContext.setSuspended(suspendEnabled)
            nestContext.visible = magicParallax
            nestContext.medMaskPercent = medMaskPercent
        }
    }

    private fun openLandscape(controller: SensorParallaxController, id: String) {
        if (controller.disposed) return
        val info = LandscapeInfoCollection.getOrNull(id)
        // An id missing from the collection is reported to the crash reporter, and no counter
        // changes.
        if (info == null) {
            CrashReporter.setString("landscapeId", id)
            severe("landscapeOpened(), landscapeInfo not found, skipped")
            return
        }
        info.openCounter = info.openCounter + 1
        info.apply()
    }

    protected abstract fun prepareOptions()

    protected abstract fun getSensor(): SensorSource?

    fun resume() {
        // The counter changes even before start, so earlier pauses still count once start calls
        // updatePlayState.
        pauseCount -= 1
        if (!started) {
            return
        }
        // Resume also starts the nest's thread controller, while pause does not stop it and only
        // changes the play state.
        nest.threadController.start()
        updatePlayState()
    }

    fun pause() {
        pauseCount += 1
        if (!started) {
            return
        }
        updatePlayState()
    }

    open fun start(landscape: Landscape) {
        started = true
        val stage = context.renderer.stage ?: throw IllegalStateException("Required value was null.")
        val theme = stage.ui.getTheme() ?: throw IllegalStateException("Required value was null.")
        this.context.mainColor = theme.getMainColor()
        this.context.accentColor = theme.getAccentColor()
        nest.landscape = landscape
        nest.switchEvent.add(nestEventListener)
        updatePlayState()

        // Both subscriptions run later on the app thread, and subscribeOptions skips itself if
        // dispose came first.
        App.getThreadController().postTask { registerSensor(this) }
        App.getThreadController().postTask { subscribeOptions(this) }
        this.landscape = nest.landscape
        this.landscape?.changeEvent?.add(this.landscapeChangeListener)
        updateLandscapeRequest()
    }

    open fun dispose() {
        disposed = true
        // Listeners are removed only if start ran, and sensor removal is posted to the app thread,
        // like its registration.
        if (started) {
            nest.switchEvent.remove(nestEventListener)
            App.getThreadController().postTask { unsubscribeSensor(this) }
            val model = YoModel
            // The check is needed because subscribeOptions may have been skipped or may not have
            // run yet.
            if (model.options.onChange.has(this.optionsListener)) {
                model.options.onChange.removeListener(this.optionsListener)
            }
        }
        val oldLandscape = landscape
        if (oldLandscape != null) {
            oldLandscape.changeEvent.remove(this.landscapeChangeListener)
            onLandscapeDetached(oldLandscape)
            this.landscape = null
        }
    }

    protected open fun onLandscapeDetached(oldLandscape: Landscape) {

    }

    protected open fun onLandscapeAttached(landscape: Landscape) {

    }

    fun getContext2(): LandscapeContext {
        return this.context
    }

    fun getNest(): LandscapeView2 {
        return this.nest
    }
}
