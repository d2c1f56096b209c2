/*
 * Chooses between a default photo view of a landscape and a separate night photo view, depending
 * on how high the sun is, and cross-fades between them. preloadViews builds the view load tasks
 * into the landscape's preload task. When that task succeeds, and on attach and on light or full
 * context changes, updateViews runs. updateViews either fades the night view out or loads the
 * night view and then fades it in. fadeTo lifts the night view's display object into a FadeDisplay
 * and registers a tick listener, which moves the shared fadeAlpha toward 0 or 1, swaps the views
 * at the end and calls removeFadeDisplay.
 */
package yo.lib.mp.gl.landscape.photo

import rs.core.MathUtil
import rs.core.event.ObjectEventListener
import rs.core.mpLog
import rs.core.service.CrashReporter
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.FadeDisplay
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.nativeland.sky.SkyUpdater
import yo.lib.mp.model.landscape.LandscapeViewInfo

class NightViewFader : LandscapePart() {
    /**
     * Set by preloadViews and cleared in onDispose; until it is set, doAttach and doContextChange
     * do nothing, and updateViews and fadeTo throw if it is null.
     */
    var defaultView: LandscapeView? = null
        private set
    /**
     * Created by preloadViews, or lazily by updateViews when the sun goes low later.
     */
    private var nightView: PhotoLandscapeView? = null
    /**
     * Holds a night load started by updateViews until it finishes; while it is set, updateViews
     * neither starts another load nor fades.
     */
    private var nightViewLoadTask: Task2? = null
    /**
     * Alpha change per millisecond: 0.001 gives a full fade in 1000 ms, 0.01 gives one in 100 ms.
     */
    private var fadeSpeed = 0f
    /**
     * Set by fadeTo and cleared by removeFadeDisplay; while it is set, a new fadeTo call only
     * changes the direction and delay.
     */
    private var fadingView: LandscapeView? = null
    private var fadeDisplay: FadeDisplay? = null
    private var targetVisible = false
    /**
     * Night view alpha in 0..1; it is kept between fades, so a reversed fade goes on from the
     * current value instead of jumping.
     */
    private var fadeAlpha = 0f
    /**
     * Milliseconds the tick listener still waits before it changes alpha.
     */
    private var delayRemaining: Long = 0

    /**
     * Clears the pending task on every finish, including cancel and error, but re-runs updateViews
     * only on success while attached.
     */
    private val nightViewPreloadListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task
            nightViewLoadTask = null
            mpLog("onNightViewPreloadFinish(), isCancelled=" + task.isCancelled + ", error=" + task.error)
            if (task.isSuccess) {
                if (isAttached) updateViews()
            }
        }
    }

    private fun findNightViewInfo(): LandscapeViewInfo? {
        val landscape = landscape
        // The night view is offered only while the sun is below 1.5 degrees of elevation; higher up
        // this returns null, and updateViews then fades any night view out.
        return if (sunElevation() < 1.5) checkNotNull(landscape.info).manifest.views.firstOrNull {
            it.id == LandscapeViewInfo.Companion.ID_NIGHT
        } else null
    }

    /**
     * Elevation is read from the current weather moment, so it follows the context's moment model.
     */
    private fun sunElevation(): Double {
        return context.momentModel.weatherMoment.sunMoonState.sunPosition.elevation
    }

    private fun removeFadeDisplay() {
        fadeDisplay?.let {
            if (!it.isDisposed) {
                // dispose takes the fade display off its parent.
                it.dispose()
                // After a fade out, the night view's display object is also taken off the
                // container; after a fade in, it stays where the tick listener put it.
                if (!targetVisible) it.dob.parent?.removeChild(it.dob)
            }
        }
        fadeDisplay = null
        fadingView = null
        // Without this the tick listener would keep running on a null fadeDisplay and fail its
        // checkNotNull.
        context.renderer.ticker.onTick.remove(fadeTickListener)
    }

    /**
     * Fades the view.
     * @param view The view to disappear or appear.
     * @param delayMsec If greater 0 then waits given time of msec to start fading.
     * @param visibility If true fades the view to visible, else - to invisible.
     */
    private fun fadeTo(view: LandscapeView, delayMsec: Long, visibility: Boolean) {
        // A fade already running toward the same state needs nothing more.
        if (fadingView != null && targetVisible == visibility) return
        if (fadingView == null) {
            // With no fade running, it returns when the night view's presence already matches the
            // target: visible means it has a parent.
            if (visibility == (nightView?.parent != null)) return
        }
        // Only reported; the method goes on.
        if (view.parent == null && view.isAttached) {
            CrashReporter.setBoolean("fadingView.isDisposed", view.isDisposed)
            CrashReporter.logException(IllegalStateException("setTargetVisibility(), fadingView.isAttached, while its parent is null"))
        }
        val landscape = landscape
        val defaultView: LandscapeView = defaultView ?: throw NullPointerException("defaultView is null")
        if (defaultView == view) throw IllegalStateException("Default view fade is not supported")
        val renderer = landscape.requireStage().renderer
        // When renderer.shouldDraw() is true, the switch happens at once without a fade, and the
        // renderer is initialized again.
        if (renderer.shouldDraw()) {
            if (visibility) showView(view) else showView(defaultView)
            renderer.initialize()
            return
        }
        // These are set even while a fade runs, so an opposite call reverses it from the current
        // fadeAlpha and restarts the delay.
        delayRemaining = delayMsec
        targetVisible = visibility
        if (fadingView != null) {
            // Only one view can fade at a time.
            if (fadingView != view) throw IllegalStateException("fadingView is not null")
            return
        }
        fadingView = view
        val views = landscape.views
        // The fading view is taken out first, so the default view is added before it and it is
        // added back after it below.
        if (defaultView.parent == null) {
            if (view.parent != null) {
                mpLog("before removing fadingView")
                views.remove(view)
            }
            views.add(defaultView)
        }
        if (view.parent == null) {
            if (view.isAttached) {
                CrashReporter.setBoolean("fadingView.isDisposed", view.isDisposed)
                CrashReporter.logException(IllegalStateException("fadingView.isAttached, while its parent is null"))
                return
            }
            views.add(view)
        }
        if (!view.isAttached) {
            CrashReporter.setBoolean("fadingView.hasParent", (view.parent != null) || false)
            CrashReporter.setString("fadingView.name", view.name)
            CrashReporter.setBoolean("fadingView.isPreloaded", (view as? PhotoLandscapeView)?.isPreloaded == true)
            throw IllegalStateException("fadingView is detached")
        }
        val fadeDisplay = FadeDisplay()
        fadeDisplay.name = "fadeDisplay, fadingView.name=" + view.name
        fadeDisplay.enableCache(true)
        views.container.addChild(fadeDisplay)
        if (!view.isAttached) throw IllegalStateException("fadingView is detached")
        fadeDisplay.dob = view.dob ?: throw IllegalStateException("fadingView.getDob() is null")
        // Converting the origin gives the view's global position, and the view is shifted up by
        // that amount: a global y of 40 gives dob.y = -40.
        val p = Point2()
        fadeDisplay.dob.localToGlobal(p, p)
        fadeDisplay.dob.y = -p.toArray()[1]
        // The view's display object is added to the container again after the fade display.
        views.container.addChild(fadeDisplay.dob)
        // Starts from the kept fadeAlpha, not from 0 or 1.
        fadeDisplay.dob.alpha = fadeAlpha
        this.fadeDisplay = fadeDisplay
        context.renderer.ticker.onTick.add(fadeTickListener)
    }

    private fun showView(view: LandscapeView) {
        landscape.setView(view)
    }

    private fun removeNightView() {
        val landscape = landscape
        removeFadeDisplay()
        landscape.views.remove(nightView ?: throw NullPointerException("nightView is null"))
    }

    /**
     * A running fade is ended and the night view is removed before any view is disposed; a pending
     * night load is cancelled.
     */
    override fun onDispose() {
        if (fadingView != null) {
            removeNightView()
        }
        nightView?.let {
            if (!it.isDisposed) it.dispose()
            nightView = null
        }
        nightViewLoadTask?.let {
            it.cancel()
            nightViewLoadTask = null
        }
        defaultView?.let {
            if (!it.isDisposed) it.dispose()
            defaultView = null
        }
    }

    /**
     * The first view shown is a SkyUpdater; preloadViews and updateViews later replace it through
     * the same landscape.setView.
     */
    override fun doInit() {
        val landscape = landscape
        showView(SkyUpdater(landscape))
    }

    override fun doContextChange(delta: ContextDelta) {
        if (defaultView == null) return
        // Only full or light changes can move the sun across the thresholds used here.
        if (!delta.allChanged && !delta.lightChanged) return
        updateViews()
    }

    /**
     * A view whose createLoadTask returns null adds no load task. PreloadFinishListener calls
     * updateViews once the combined task succeeds.
     */
    fun preloadViews(landscapePreloadTask: CompositeTask) {
        val landscape = landscape
        val viewsTask = CompositeTask()
        viewsTask.name = "viewsPreloadTask"
        viewsTask.onFinishSignal.add(PreloadFinishListener(viewsTask, this))

        //preload default view
        val landscapeInfo = checkNotNull(landscape.info)
        check(landscapeInfo.hasManifest)
        // An empty manifest records a view count of 0 and throws IllegalStateException through
        // check(false).
        if (landscapeInfo.manifest.views.isEmpty()) {
            CrashReporter.setInt("viewCount", landscapeInfo.manifest.views.size)
            check(false) { "Manifest missing" }
        }
        val defaultViewInfo = landscapeInfo.manifest.defaultView
        val defaultView = PhotoLandscapeView(landscape, defaultViewInfo)
        defaultView.name = "view.default"
        defaultView.initialize()
        val defaultViewLoadTask = defaultView.createLoadTask()
        if (defaultViewLoadTask != null) viewsTask.add(defaultViewLoadTask)
        this.defaultView = defaultView
        val info = findNightViewInfo()

        //preload night view
        if (info != null && LandscapeViewInfo.Companion.ID_NIGHT == info.id) {
            val nightView = PhotoLandscapeView(landscape, info).also { nightView = it }
            nightView.name = "view." + info.id
            nightView.initialize()
            val nightViewLoadTask = nightView.createLoadTask()
            if (nightViewLoadTask != null) viewsTask.add(nightViewLoadTask)
            // The night view is shown before its load task has finished.
            showView(nightView)
        } else {
            showView(defaultView)
        }
        // The views task runs as part of the caller's composite task.
        landscapePreloadTask.add(viewsTask)
    }

    override fun doAttach() {
        super.doAttach()
        if (defaultView == null) return
        updateViews()
    }

    /**
     * Below 1.5 degrees the night view is faded in after any needed load; above that it is faded
     * out. Between 1.5 and 10 degrees the speed comes from MathUtil.interpolate over 0.001..0.01.
     */
    private fun updateViews() {
        if (!isAttached) return
        val defaultView = defaultView ?: throw NullPointerException("defaultView is null")
        val landscape = landscape
        val scale: Double = sunElevation()
        fadeSpeed = MathUtil.interpolate(scale.toFloat(), 1.5f, 10f, 0.001f, 0.01f)
        // Above 10 degrees the fixed 0.1 finishes a full fade in 10 ms.
        if (scale > 10) fadeSpeed = 0.1f
        val nightViewInfo = findNightViewInfo()
        if (nightViewInfo == null || nightViewInfo.id != LandscapeViewInfo.Companion.ID_NIGHT) {
            // fadeTo returns early if the night view is not shown.
            nightView?.let {
                fadeTo(it, 0, false)
                return
            }
            showView(defaultView)
            return
        } else {
            val nightView = nightView ?: PhotoLandscapeView(landscape, nightViewInfo).also {
                it.initialize()
                it.name = "view.night"
                nightView = it
            }
            // If there is a load task, the default view is shown while it runs, and
            // nightViewPreloadListener calls this method again when it succeeds.
            if (nightViewLoadTask == null) {
                nightViewLoadTask = nightView.createLoadTask()
                mpLog("nightViewLoadTask=" + nightViewLoadTask)
                if (nightViewLoadTask != null) {
                    nightViewLoadTask?.onFinishSignal?.add(nightViewPreloadListener)
                    // A task that is already running is not started again.
                    if (!nightViewLoadTask!!.isStarted) nightViewLoadTask?.start()
                    showView(defaultView)
                    return
                }
                if (nightView.isPreloaded) {
                    // Waits 1000 ms before starting the fade in (no view manifest gives another
                    // entrance).
                    fadeTo(nightView, 1000, true)
                    return
                }
            }
        }
    }

    /**
     * Nothing happens if the views task failed or the fader was disposed, so the view picked in
     * preloadViews stays.
     */
    private class PreloadFinishListener(private val task: CompositeTask, private val fader: NightViewFader) :
        ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            if (!task.isSuccess) return
            if (fader.isDisposed) return
            fader.updateViews()
        }
    }

    private val fadeTickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            val views = landscape.views
            val displayObject = checkNotNull(fadeDisplay?.dob)
            val defaultView = checkNotNull(defaultView)
            val fadingView = checkNotNull(fadingView)
            val deltaMs = context.renderer.ticker.deltaMs
            var isDone = false
            // The delay uses up whole frames: 1000 ms at 16 ms frames skips 63 ticks before alpha
            // changes.
            if (delayRemaining != 0L) {
                delayRemaining -= deltaMs
                if (delayRemaining < 0L) delayRemaining = 0
                return
            }
            if (targetVisible) {
                fadeAlpha += deltaMs * fadeSpeed
                // Alpha must pass 1 to finish: 0.95 + 16 ms × 0.01 = 1.11, which is clamped to 1,
                // and the night view replaces the default view.
                if (fadeAlpha > 1) {
                    fadeAlpha = 1f
                    views.container.addChild(checkNotNull(fadingView.dob))
                    views.remove(defaultView)
                    showView(fadingView)
                    isDone = true
                }
            } else {
                fadeAlpha -= deltaMs * fadeSpeed
                // Passing below 0 removes the night view and shows the default one.
                if (fadeAlpha < 0) {
                    fadeAlpha = 0f
                    views.remove(fadingView)
                    showView(defaultView)
                    isDone = true
                }
            }
            // The final alpha is applied before the fade display is torn down on the finishing
            // frame.
            displayObject.alpha = fadeAlpha
            if (isDone) removeFadeDisplay()
        }
    }
}
