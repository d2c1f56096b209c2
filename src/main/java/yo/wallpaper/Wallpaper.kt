/*
 * Runs the live wallpaper: the service hands out one WallpaperEngine per wallpaper instance, and
 * each engine relays Android's engine and GL callbacks first to the main thread and then, for
 * scene work, to the GL thread. onCreate builds the controller and sound manager. onSurfaceCreated
 * builds the Pixi renderer and screen host and starts a WallpaperPreloadTask; the renderer's init
 * callback then resumes that preload, and the landscape is shown in onLandscapeReady. Flags such
 * as isSurfaceCreated, sceneReady, landscapeLoaded and isDestroyed record how far setup got, and
 * later work checks them before touching lateinit fields or GL state. Teardown runs on the main
 * thread through finishDestroy.
 */
package yo.wallpaper

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.SurfaceHolder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import rs.core.App
import rs.core.CoreConfig
import rs.core.android.AndroidSystem
import rs.core.locale.LocalizedStrings
import rs.core.logInfo
import rs.core.service.CrashReporter
import rs.core.system.PermissionHelper
import rs.core.time.TimeUtil
import rs.lib.AppLog
import rs.lib.DeviceProfile
import rs.lib.RsSystemContext
import rs.lib.android.sound.AudioSoundManager
import rs.lib.android.util.PendingIntents
import rs.lib.gl.GlThreadController
import rs.lib.gl.GlWallpaperService
import rs.lib.mp.android.pixi.AndroidPixiRenderer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.StageRenderer
import rs.lib.pixi.NativeMotionEvent

import yo.activity.ActivityIntents
import yo.core.location.weather.LocationWeatherManager
import yo.core.weather.WeatherManager
import yo.core.weather.cache.WeatherCacheLoadTask
import yo.host.HostApp
import yo.lib.mp.gl.RenderSettingsHelper
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.ui.UiSkinFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.options.EggHuntOptions
import yo.location.ui.mp.SearchIconIds
import yo.nativeland.shared.NativeLandRegistry
import yo.wallpaper.model.WallpaperMomentModel
import yo.wallpaper.gl.WallpaperScreenHost

class Wallpaper: GlWallpaperService() {

    override fun onCreateEngine(): Engine {
        return WallpaperEngine()
    }

    companion object {
        // true while a preview engine is alive
        var preview = false
    }

    /**
     * Gives the renderer a YoStage as its root stage, so the stage reached through view.stage in
     * buildScene is a YoStage.
     */
    class GlRendererFactory : PixiStage.StageFactory {
        override fun create(renderer: StageRenderer): PixiStage {
            return YoStage(renderer)
        }
    }

    /**
     * Engine state is written on the main thread and read by tasks posted to the GL thread, so
     * every GL-side task checks isDestroyed or the setup flags again when it runs.
     */
    inner class WallpaperEngine : GlEngine() {
        /**
         * Assigned only in onSurfaceCreated, so other code reads it only after checking
         * isSurfaceCreated, or once GL is known to be running.
         */
        lateinit var view: WallpaperScreenHost
            private set
        lateinit var controller: WallpaperController
        lateinit var glModel: WallpaperMomentModel
        private var sceneReady = false
        /**
         * Cached result of the remote config check; startWeatherLoad and updateDownloadFlag write
         * it, and it is passed to setSuspended on the current weather.
         */
        private var aggressiveDownload = false
        lateinit var soundManager: AudioSoundManager
            private set
        private var preloadTask: WallpaperPreloadTask? = null
        var isDestroyed = false
            private set
        private var isSurfaceCreated = false
        private var isGlSurfaceCreated = false
        var isPaused = false
            private set
        /**
         * Last horizontal offset reported by the launcher; it is stored even while paused or
         * before the landscape loads, so handleResume can apply the latest value.
         */
        private var offset = 0f
        lateinit var landscapeContext: LandscapeContext
        private var landscapeLoaded = false
        private var userPresentReceiver: UserPresentReceiver? = null
        /**
         * Returned as-is from onComputeColors; only setColors changes it.
         */
        private var colors: WallpaperColors? = null
        private var notificationChannel: NotificationChannel? = null

        /**
         * These lambdas are kept as fields so the same instances that were added to events and
         * listeners can later be removed in destroyContent.
         */
        private val surfaceCreatedAction = { handleSurfaceCreated() }
        private val remoteConfigListener = { updateDownloadFlag() }
        private val weatherUpdateTask = { restartWeatherTimer() }
        private val backgroundDelayTask = { applyProviderLimit() }

        inner class UserPresentReceiver : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The receiver can fire before the surface or renderer exists; updateKeyguardState
                // posts to the GL thread, which would throw before GL is ready.
                if (isSurfaceCreated && view.renderer.isRunning) {
                    updateKeyguardState()
                }
            }
        }

        override fun onVisibilityChanged(visible: Boolean) {
            // Callbacks that arrive after onDestroy are dropped before super sees them.
            if (isDestroyed) {
                return
            }
            super.onVisibilityChanged(visible)
            AppLog.logDebugMessage("YoWallpaperService.Engine.onVisibilityChanged(), visible=$visible, thread=${Thread.currentThread()}")
            App.mainThread().postTask { handleVisibility(visible) }
        }

        override fun onCommand(
            action: String,
            x: Int,
            y: Int,
            z: Int,
            extras: Bundle?,
            resultRequested: Boolean
        ): Bundle? {
            // Only taps are handled; every other command goes straight to the base class.
            if (action == WallpaperManager.COMMAND_TAP) {
                // Without a running renderer, glThreadController would fail its readiness check,
                // so the tap is passed on without being dispatched.
                if (!isSurfaceCreated || !view.renderer.isRunning) {
                    return super.onCommand(action, x, y, z, extras, resultRequested)
                }
                // The tap is replayed on the GL thread as a down and up pair by dispatchTap, and
                // super is still called afterwards.
                glThreadController.postLater { dispatchTap(x, y) }
            }
            return super.onCommand(action, x, y, z, extras, resultRequested)
        }

        override fun onTouchEvent(event: MotionEvent) {
            super.onTouchEvent(event)
        }

        override fun onComputeColors(): WallpaperColors? {
            return colors
        }

        fun setColors(colors: WallpaperColors?) {
            this.colors = colors
        }

        override fun onOffsetsChanged(
            xOffset: Float,
            yOffset: Float,
            xOffsetStep: Float,
            yOffsetStep: Float,
            xPixelOffset: Int,
            yPixelOffset: Int
        ) {
            super.onOffsetsChanged(
                xOffset,
                yOffset,
                xOffsetStep,
                yOffsetStep,
                xPixelOffset,
                yPixelOffset
            )

            // Only xOffset is used; the engine pages horizontally, and handleOffset gates the work
            // on the main thread.
            App.mainThread().postTask { handleOffset(xOffset) }
        }

        override fun onSurfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            width: Int,
            height: Int
        ) {
            super.onSurfaceChanged(holder, format, width, height)
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            AppLog.logDebugMessage("Wallpaper.onSurfaceCreated(), thread=${Thread.currentThread()}")
            // The renderer and view are built once per engine; a repeated call is logged and
            // ignored, so the first renderer stays in use.
            if (isSurfaceCreated) {
                CoreConfig.logError("wallpaper.onSurfaceCreated() second time")
                return
            }

            isSurfaceCreated = true
            var name = "wallpaper"
            if (isPreview) {
                name += " preview"
            }
            logInfo("Wallpaper.onSurfaceCreated(), name=$name")
            // Render rate is capped at 30 frames per second.
            val renderer = AndroidPixiRenderer(name, glSurfaceView, GlRendererFactory())
            renderer.setTargetFps(30)

            // surfaceCreatedAction runs when the renderer finishes GL init and leads to
            // handleSurfaceCreated; destroyContent removes it again.
            renderer.onInit.add(surfaceCreatedAction)
            view = WallpaperScreenHost(this, renderer)

            RenderSettingsHelper.scheduleOptionUpdate()

            // The preload is started on the main thread; its GL-side stage is resumed later
            // through resumePreload once GL init fires.
            App.mainThread().postTask { startPreloadTask() }

            // The renderer must be set before super.onSurfaceCreated, which starts the GL surface.
            setRenderer(renderer)
            glSurfaceView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            super.onSurfaceCreated(holder)
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            val thread = Thread.currentThread()
            AppLog.logDebugMessage("Wallpaper.Engine.onSurfaceDestroyed(), engine=$this, thread=$thread")
        }

        override fun onDestroy() {
            logInfo("YoWallpaperService.Engine.onDestroy()")
            // Set before super.onDestroy, so any callbacks or posted tasks that run from now on
            // see the engine as destroyed.
            isDestroyed = true
            super.onDestroy()
            // Marking the engine paused stops handleOffset from posting further GL work.
            isPaused = true
            if (isPreview) {
                Wallpaper.preview = false
            }
            // Cleanup is posted to the main thread, where the rest of the engine state is written.
            App.mainThread().postTask { finishDestroy() }
        }

        override fun onGlResume() {
            AppLog.logDebugMessage("Wallpaper.onResume(), thread=${Thread.currentThread()}")
            super.onGlResume()
            App.mainThread().postTask {
                handleResume()
            }
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            AppLog.logDebugMessage("Wallpaper.Engine.onCreate(), thread=${Thread.currentThread()}")
            this.userPresentReceiver = UserPresentReceiver()
            // ACTION_USER_PRESENT fires when the user unlocks the device; the receiver then
            // re-reads the keyguard state so the hidden flag of the screen follows it.
            ContextCompat.registerReceiver(context, userPresentReceiver, IntentFilter(Intent.ACTION_USER_PRESENT), ContextCompat.RECEIVER_EXPORTED)
            // OpenGL ES 2.0 context, kept across pauses so GL resources do not need to be rebuilt
            // on each resume.
            setEGLContextClientVersion(2)
            setPreserveEGLContextOnPause(true)
            soundManager = AudioSoundManager(this@Wallpaper, "sound")
            controller = WallpaperController(this)
            if (isPreview) {
                Wallpaper.preview = true
            }
        }

        override fun onGlPause() {
            AppLog.logDebugMessage("Wallpaper.onPause(), thread=${Thread.currentThread()}")
            super.onGlPause()
            App.mainThread().postTask {
                handlePause()
            }
        }

        val context: Context
            get() = this@Wallpaper

        /**
         * Builds the moment model, wait screen and landscape context, then sets sceneReady, which
         * gates all later use of glModel and soundManager. The landscape context gets four pages
         * and is inactive on television devices. The wait screen is added to the stage and made
         * visible here; the landscape itself is started later in onLandscapeReady.
         */
        fun buildScene() {
            glModel = WallpaperMomentModel()
            // Debug season and weather overrides are applied before any landscape reads the model.
            glModel.momentModel.moment.setSeasonOverride(YoModel.debugSeasonId)
            glModel.momentModel.dayInfo.setExternalWeather(YoModel.debugWeather)
            controller.createSleepController()

            val waitScreenController = view.waitScreenController
            val waitScreen = waitScreenController.container

            val stage = view.stage
            stage.name = "Wallpaper stage"
            if (isPreview) {
                stage.name += " Preview"
            }
            stage.addChild(waitScreen)

            val landscapeContext = LandscapeContext(
                stage.renderer,
                glModel.momentModel,
                soundManager,
            )

            landscapeContext.name = "Wallpaper"
            landscapeContext.clipMode = "clip"
            landscapeContext.pageCount = 4
            landscapeContext.active = !DeviceProfile.isTelevision

            this.landscapeContext = landscapeContext
            NativeLandRegistry.registerParts(landscapeContext)
            landscapeContext.eggHuntModel = EggHuntModel(EggHuntOptions.jsonString)

            waitScreen.isVisible = true

            view.renderer.soundManager = soundManager

            if (CoreConfig.debugGl) {
                glSurfaceView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR or GLSurfaceView.DEBUG_LOG_GL_CALLS)
            }
            stage.setStageColor(0)
            sceneReady = true
        }

        /**
         * Runs once the preloaded landscape exists; checkNotNull throws if the preload task or its
         * landscape is missing. It starts the landscape, syncs the keyguard state, and posts the
         * weather load for the current location to the main thread. If a location is still being
         * picked, a background location permission check is posted as well.
         */
        fun onLandscapeReady() {
            landscapeLoaded = true
            val landscape = checkNotNull(checkNotNull(preloadTask).landscape)
            val stage = view.stage
            stage.ui.controlStyle = UiSkinFactory(stage.ui)
            view.startLandscape(landscape)
            updateKeyguardState()
            val locationManager = glModel.location
            val weatherManager = locationManager.weatherLocation
            val locationId = locationManager.requireCurrentLocationId()
            App.mainThread().postTask {
                startWeatherLoad(locationId, weatherManager)
            }
            if (locationManager.isSelectingNow()) {
                App.mainThread().postLater { scheduleLocationCheck() }
            }
            controller.onGlAfterPreload()
        }

        /**
         * Returns the last offset received, whether or not it has been applied to the landscape
         * yet.
         */
        fun getOffset() = offset


        /**
         * Acquires a usage on HostApp and subscribes weatherUpdateTask to screen-on and
         * backgroundDelayTask to screen-off; destroyContent undoes the subscriptions. Does nothing
         * once the engine is destroyed.
         */
        fun unregisterListeners() {
            if (isDestroyed) return
            HostApp.acquireUsage()
            HostApp.screenOnEvent.add(weatherUpdateTask)
            HostApp.screenOffEvent.add(backgroundDelayTask)
        }

        /**
         * Builds a single-pointer MotionEvent with equal down and event times and no meta state;
         * the caller must recycle it.
         */
        private fun obtainMotionEvent(
            action: Int,
            x: Int,
            y: Int,
            time: Long
        ): MotionEvent {
            return MotionEvent.obtain(
                time,
                time,
                action,
                x.toFloat(),
                y.toFloat(),
                0
            )
        }

        /**
         * Teardown order matters. The GL thread's controller is disposed first so no frame draws while content is
         * disposed. Each lateinit is touched only behind the flag proving it was assigned:
         * isSurfaceCreated for view, and sceneReady for glModel.
         */
        private fun destroyContent() {
            logInfo("Wallpaper.destroyContent(), preloadTask=$preloadTask")
            if (isGlSurfaceCreated) {
                glThreadController.dispose()
            }
            preloadTask?.cancel()
            preloadTask = null
            if (isSurfaceCreated) {
                view.renderer.onInit.remove(surfaceCreatedAction)
            }
            controller.dispose()
            if (isSurfaceCreated) {
                view.dispose()
            }
            if (sceneReady) {
                soundManager.dispose()
                glModel.release()
            }
            userPresentReceiver?.let {
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered; the error is reported and teardown goes on.
                    unregisterReceiver(it)
                } catch (e: IllegalArgumentException) {
                    CrashReporter.report(e)
                }
                userPresentReceiver = null
            }

            if (landscapeLoaded) {
                // The listener is added only in startWeatherLoad, which is reached after
                // onLandscapeReady sets landscapeLoaded.
                YoModel.remoteConfig.onChange.remove(remoteConfigListener)
            }

            // Both events are subscribed together in unregisterListeners, so checking one decides
            // the removal of both.
            if (HostApp.screenOnEvent.isSubscribed(weatherUpdateTask)) {
                HostApp.screenOnEvent.remove(weatherUpdateTask)
                HostApp.screenOffEvent.remove(backgroundDelayTask)
            }
        }

        /**
         * Throws IllegalStateException until GL is ready, so callers first check isRunning or
         * isReady on the renderer.
         */
        val glThreadController: GlThreadController
            get() {
                check(view.renderer.isReady)
                // The cast assumes the renderer's thread controller is a GlThreadController; a
                // different type would throw ClassCastException.
                return view.renderer.threadController as GlThreadController
            }

        /**
         * Reads the current remote download flag. The cached-only mode loads the current weather
         * from cache in the background; otherwise sync is enabled on the main thread, posted from the GL thread.
         */
        private fun startWeatherLoad(locationId: String, locationManager: LocationWeatherManager) {
            if (isDestroyed) return
            // Subscribing here lets later remote config changes re-run updateDownloadFlag.
            YoModel.remoteConfig.onChange.add(remoteConfigListener)
            aggressiveDownload = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()
            if (!CoreConfig.isWeatherLoadDisabled) {
                if (AndroidSystem.useCachedWeatherOnly) {
                    val request =
                        WeatherManager.createWeatherRequest(locationId, "current")
                    val task = WeatherCacheLoadTask(request)
                    // The cache read is flagged as a background request.
                    task.request.background = true
                    task.start()
                } else {
                    glThreadController.postLater { applyWeatherDownload(locationManager)  }
                }
            }
        }

        /**
         * Runs on the GL thread: applies the cached download flag to the current weather, then
         * enables its sync on the main thread.
         */
        private fun applyWeatherDownload(locationManager: LocationWeatherManager) {
            if (isDestroyed) return
            val weather = locationManager.current
            weather.setSuspended(aggressiveDownload)
            App.mainThread().post { weather.sync.setEnabled(true) }
        }

        /**
         * Runs only for the non-preview engine. If no preview engine is alive, the check also
         * requires the host to have stopped less than 10000 ms ago: a stop 4000 ms ago passes, one
         * 12000 ms ago returns early. While a preview is alive, the time test is skipped.
         */
        private fun scheduleLocationCheck() {
            if (isDestroyed) return
            if (isPreview) return
            val lastStopTime = HostApp.getLastStopTime()
            val now = TimeUtil.now()
            if (!Wallpaper.preview && now - lastStopTime >= 10000) {
                return
            }
            checkBackgroundLocationPermission()
        }

        /**
         * True while the lock screen restricts input; the result hides the wallpaper screen
         * through applyKeyguardState.
         */
        private fun isKeyguardRestricted(): Boolean {
            val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            return keyguard.inKeyguardRestrictedInputMode()
        }

        /**
         * Runs on the GL thread and replays a tap as ACTION_DOWN then ACTION_UP at the same point
         * and timestamp. Each event is recycled right after the stage handles it, so nothing may
         * keep a reference to it. A destroyed engine throws in debug builds and is ignored
         * otherwise.
         */
        private fun dispatchTap(x: Int, y: Int) {
            if (isDestroyed) {
                if (CoreConfig.isDebug) {
                    throw RuntimeException("isDestroyed=true")
                }
                return
            }
            val stage = view.stage
            val now = System.currentTimeMillis()
            var motionEvent = obtainMotionEvent(MotionEvent.ACTION_DOWN, x, y, now)
            stage.dispatchRsEvent(NativeMotionEvent(motionEvent, now), now)
            motionEvent.recycle()
            motionEvent = obtainMotionEvent(MotionEvent.ACTION_UP ,x, y,now)
            stage.dispatchRsEvent(NativeMotionEvent(motionEvent, now), now)
            motionEvent.recycle()
        }

        private fun finishDestroy() {
            // Usage is released before teardown, with isPreview passed so HostApp can tell the two
            // kinds of engine apart.
            HostApp.releaseUsage(isPreview)
            destroyContent()
        }

        /**
         * Called when the renderer's init fires. A second call is reported as a possible context
         * loss but still goes on. Without a surface nothing is shown; otherwise the wait screen
         * appears and the preload resumes on the main thread.
         */
        private fun handleSurfaceCreated() {
            logInfo("Wallpaper.onSurfaceCreated()")
            if (isGlSurfaceCreated) {
                CoreConfig.reportError("Wallpaper, glSurface already created, context lost?", "isGlSurfaceCreated=${view.renderer.isRunning}")
            }
            isGlSurfaceCreated = true
            if (!isSurfaceCreated) return
            view.showWaitScreen()
            App.mainThread().postTask { resumePreload() }
        }

        private fun resumePreload() {
            if (isDestroyed) return
            // Throws if the preload task has not been stored yet.
            checkNotNull(preloadTask).onGlSurfaceCreated()
        }

        /**
         * Gates run in order after the offset is saved, so a value reported while paused or
         * loading is kept for applyStoredOffset.
         */
        private fun handleOffset(offset: Float) {
            this.offset = offset
            if (isPaused) return
            if (!landscapeLoaded) return
            if (isDestroyed) return
            if (!isSurfaceCreated) return
            glThreadController.postLater {
                applyOffset(offset)
            }
        }

        /**
         * Runs on the GL thread. It sets the offset on the landscape controller, validates the
         * screen at once, invalidates it for the next frame, and asks for a render.
         */
        private fun applyOffset(offset: Float) {
            if (isDestroyed) {
                if (CoreConfig.isDebug) {
                    throw RuntimeException("isDestroyed=true")
                }
                return
            }
            if (!isSurfaceCreated) {
                if (CoreConfig.isDebug) {
                    throw RuntimeException("view is not created")
                }
                return
            }
            if (!sceneReady) return
            view.screen.landscapeController.offset = offset
            view.screen.validateNow()
            view.screen.invalidate()
            glSurfaceView.requestRender()
        }

        /**
         * Idempotent: a second pause returns early. It pauses the renderer and controller, then
         * calls HostApp.resume().
         */
        private fun handlePause() {
            if (isDestroyed) {
                AppLog.logSevere("Wallpaper.Engine.onPause(), the engine is already destroyed")
                return
            }
            if (isPaused) return
            isPaused = true
            view.renderer.setPaused(true)
            controller.onPause()
            HostApp.resume()
        }

        /**
         * Listener for remote config changes: it refreshes the flag at once and applies it on the
         * GL thread only while the renderer runs.
         */
        private fun updateDownloadFlag() {
            aggressiveDownload = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()
            if (isSurfaceCreated && view.renderer.isRunning) {
                glThreadController.postLater { applyDownloadFlag() }
            }
        }

        private fun applyDownloadFlag() {
            if (!sceneReady) return
            if (isDestroyed) return
            val locationManager = glModel.location
            val weatherManager = locationManager.weatherLocation
            val weather = weatherManager.current
            weather.setSuspended(aggressiveDownload)
        }

        /**
         * Runs only after a recorded pause, so the first onGlResume after creation, with isPaused
         * still false, changes nothing. Once the surface exists, it restores the stored offset if
         * the renderer is ready, calls HostApp.suspend(), re-reads the keyguard state and requests
         * a frame.
         */
        private fun handleResume() {
            if (isDestroyed) {
                return
            }
            if (!isPaused) return
            isPaused = false
            view.renderer.setPaused(false)
            controller.onResume()
            if (!isSurfaceCreated) return
            if (view.renderer.isReady) {
                glThreadController.postTask { applyStoredOffset() }
            }
            HostApp.suspend()
            updateKeyguardState()
            glSurfaceView.requestRender()
        }

        private fun applyStoredOffset() {
            // Before the landscape loads, the stored offset is applied later by the regular offset
            // path.
            if (!landscapeLoaded) return
            view.screen.landscapeController.offset = this.offset
        }

        /**
         * Screen-off task: for providers that remote config limits in the background, it sets the
         * current weather's max age to the remote limit_background_weather_delay_ms value.
         */
        private fun applyProviderLimit() {
            if (!sceneReady) return
            val weatherLocation = glModel.location.weatherLocation.current
            val provider = weatherLocation.provider
            if (YoModel.remoteConfig.isProviderLimitedInBackground(provider)) {
                val longParameter = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms")
                weatherLocation.setMaxAge(longParameter)
            }
        }

        /**
         * Screen-on task: it resets max age to 0, then, for background-limited providers, starts a
         * weather task with 5 * 60 * 1000 = 300000 ms as its second argument. Nothing happens
         * without a current location.
         */
        private fun restartWeatherTimer() {
            if (!sceneReady) return
            val locationManager = glModel.location
            if (locationManager.getCurrentLocationId() == null) {
                return
            }
            val weatherManager = locationManager.weatherLocation
            val weatherLocation = weatherManager.current
            weatherLocation.setMaxAge(0L)
            val provider = weatherLocation.provider
            if (YoModel.remoteConfig.isProviderLimitedInBackground(provider)) {
                val task = weatherLocation.createWeatherTask(true, 5 * 60 * 1000L, false)
                task.start()
            }
        }

        /**
         * The field is set only after start returns, so resumePreload and onLandscapeReady depend
         * on it being stored by then.
         */
        private fun startPreloadTask() {
            val task = WallpaperPreloadTask(this)
            task.start()
            preloadTask = task
        }

        /**
         * Runs on the main thread. The screen's active flag is changed on the GL thread only after
         * the landscape is loaded, and a frame is requested whenever the wallpaper becomes
         * visible.
         */
        private fun handleVisibility(visible: Boolean) {
            if (!isSurfaceCreated) return
            updateKeyguardState()
            if (landscapeLoaded) {
                glThreadController.postLater { applyVisibility(visible)  }
            }
            if (visible) {
                glSurfaceView.requestRender()
            }
        }

        private fun applyVisibility(visible: Boolean) {
            if (isDestroyed) return
            view.screen.active = visible
        }

        @Suppress("DEPRECATION")
        private fun showLocationPermissionNotification() {
            val context = RsSystemContext.requireInstance().appContext
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Uses channel id yowindow; from Android O the channel is created once per engine and
            // cached in notificationChannel.
            val builder = NotificationCompat.Builder(context, "yowindow")
            builder.setAutoCancel(true)
            if (AndroidSystem.isNotificationGroupingSupported()) {
                val GROUP_INFORMATIONAL = "permission"
                // The notification is posted as the summary of its group when grouping is
                // supported.
                builder.setGroup(GROUP_INFORMATIONAL)
                builder.setGroupSummary(true)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationChannel == null) {
                    val description = LocalizedStrings.translate("YoWindow")
                    val channel = NotificationChannel("yowindow", description, NotificationManager.IMPORTANCE_HIGH)
                    notificationChannel = channel
                    notificationManager.createNotificationChannel(channel)
                }
                builder.setChannelId("yowindow")
            }
            builder.setSmallIcon(SearchIconIds.smallIcon)
            builder.setContentTitle(LocalizedStrings.translate("YoWindow Weather") + " - " + LocalizedStrings.translate("Wallpaper"))
            builder.setContentText(LocalizedStrings.translate("Location permission required"))

            val intent = ActivityIntents.createMainIntent(context)
            intent.action = "yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION"
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with the same
            // request code rather than creating a new one.
            val contentIntent = PendingIntents.create(context, 36, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            builder.setContentIntent(contentIntent)

            val notification = builder.build()
            // Posting again with the same id replaces the earlier notification instead of adding
            // one.
            notificationManager.notify(1, notification)
        }

        /**
         * The keyguard state is read on the calling thread and applied on the GL thread; nothing
         * happens before the landscape loads, since the screen does not exist yet.
         */
        private fun updateKeyguardState() {
            if (!landscapeLoaded) return
            val isActive = isKeyguardRestricted()
            glThreadController.postLater { applyKeyguardState(isActive)  }
        }

        private fun applyKeyguardState(isActive: Boolean) {
            if (isDestroyed) return
            view.screen.hidden = isActive
        }

        /**
         * The location service is resumed before the preload's location request, as the main
         * window does before its own request.
         */
        fun prepareLocationRequest() {
            HostApp.model.locationManager.geoLocationMonitor.resumeService()
        }

        fun checkBackgroundLocationPermission() {
            // Background location is a separate permission only from Android Q, so older versions
            // never post the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val hasLocationPermission = PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                if (!hasLocationPermission) {
                    showLocationPermissionNotification()
                }
            }
        }
    }
}
