/*
 * Hosts the TV weather window (a TvAppScreen) inside a parent TvRootFragment and turns D-pad keys,
 * lifecycle calls and activity results into window actions. onCreateView builds the window only
 * when native code and resources loaded, and wires three window events: view created runs
 * initWindow, start runs onOptionsChanged, and app ready runs onReady. Key events are copied on
 * the UI thread and posted to the GL thread, where onKeyEvent routes them to the scroller, the
 * stage or back handling. The destroyed flag set in onDestroy is checked by tasks posted to either
 * thread so they skip work after teardown.
 */
package yo.tv

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import org.json.JSONException
import org.json.JSONObject
import rs.core.CoreConfig
import rs.core.App
import rs.core.android.AndroidUtil
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.thread.ThreadControllers
import rs.core.severe
import rs.lib.DeviceProfile
import rs.lib.RsSystemContext
import rs.lib.json.JsonUtil
import rs.lib.mp.gl.ui.FocusManager
import rs.lib.pixi.NativeKeyEvent
import yo.activity.ActivityIntentParser
import yo.activity.BackStackController
import yo.activity.MainActivity
import yo.activity.YoActivityInputException
import yo.app.AndroidWindow
import yo.app.R
import yo.core.AppBuild
import yo.core.Tier
import yo.core.location.LocationIdStore
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.options.GeneralOptions
import yo.host.ui.EditionConflictDialog
import yo.host.ui.ResourceErrorDialog
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.lib.mp.PermissionCallback
import yo.lib.mp.gl.view.screen.HeaderLocationButton
import yo.lib.mp.gl.view.screen.TvScreen
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.SoundOptions
import yo.lib.permission.PermissionUiController
import yo.tv.landscapes.TvLandscapeOrganizerActivity

/**
 * Must be a child of TvRootFragment, because rootFragment casts the parent fragment.
 */
class TvFragment : Fragment() {
	/**
	 * Set only in onCreateView when native code and resources loaded; lifecycle callbacks check
	 * isInitialized, but the other methods assume it is set.
	 */
	private lateinit var win: TvAppScreen
	private lateinit var permissionUiController: PermissionUiController
	private lateinit var splashView: View
	private var destroyed = false
	/**
	 * Starts at 0 (Configuration.ORIENTATION_UNDEFINED), so the first change to a defined
	 * orientation always counts as a change.
	 */
	private var lastOrientation: Int = 0
	/**
	 * Set on the GL thread by onGlLoaded; onKeyEvent drops every key until then.
	 */
	private var glLoaded = false
	/**
	 * Records that optionsListener was added, so onDestroy removes it only in that case.
	 */
	private var optionsListening = false
	private var pendingVisibility = false
	private lateinit var backStackController: BackStackController
	/**
	 * Focus manager captured on the GL thread in initWindow, kept so onDestroy can detach
	 * locationChangeAction from it.
	 */
	private var uiLayer: FocusManager? = null
	private var eventDispatcher = UnitSignal()
	/**
	 * Starts true, so updateVolume gives 0 until onResume clears it; onCreate copies the hosting
	 * activity's flag.
	 */
	private var paused = true
	/**
	 * The window-event actions are held in fields so that onDestroy can remove these same
	 * instances.
	 */
	private val windowReadyAction = { initWindow() }
	private val windowStartedAction = { onOptionsChanged() }
	private val optionsListener = object : ObjectEventListener<Any?> {
		override fun onEvent(value: Any?) {
			updateKeepScreenOn()
		}
	}

	private val glInitAction = { onReady() }
	/**
	 * Fired by the focus manager's edge event and posted to the UI controller before scrolling the
	 * root fragment.
	 */
	private val locationChangeAction = {
		ThreadControllers.getUi().post { rootFragment.scrollToCurrentLocation() }
	}
	/**
	 * The event is copied and timed on arrival, before it crosses to the GL thread. Returning true
	 * for left and back consumes them, so the system does not act on back itself; onKeyEvent
	 * handles both.
	 */
	private val keyListener = View.OnKeyListener { v, keyCode, event ->
		val eventCopy = KeyEvent(event)
		val timeMs = App.getTimeMs()
		win.glThreadController.post { onKeyEvent(eventCopy, timeMs) }
		// Left and back keys are reported as consumed
		when (keyCode) {
			KeyEvent.KEYCODE_DPAD_LEFT -> true
			KeyEvent.KEYCODE_BACK -> true
			else -> false
		}
	}

	/**
	 * Registered by onGlLoaded while a location is being selected; events that arrive
	 * mid-selection are ignored. Once selection ends, it hides the button's progress and focuses
	 * the first toolbar button.
	 */
	private fun onGlInitialLocationChange(event: Any?) {
		val location = win.sceneModel.location
		if (location.isSelectingNow()) return
		val screenController = win.androidGlView.screen as TvScreen
		val headerLocationButton: HeaderLocationButton = checkNotNull(screenController.getLocationButton())
		headerLocationButton.hideProgress()
		location.dispatcher.once(::onGlInitialLocationChange)
		screenController.getToolbar().getFirstButton().isFocused = true
	}

	/**
	 * Switches to the location whose geoname_id is given in the intent data.
	 */
	private fun handleLandscapeIntent(intent: Intent) {
		// Throws IllegalStateException when the intent has no data string; the literal "error"
		// ends the method early.
		val json = checkNotNull(intent.dataString)
		if (json == "error") return
		var geonameId: String? = null
		try {
			// A parse failure is logged through severe, so geonameId stays null and the method
			// returns.
			geonameId = JsonUtil.optString(JSONObject(json), "geoname_id")
		} catch (e: JSONException) {
			severe(e)
		}

		if (geonameId == null) {
			return
		}
		val id = geonameId
		// Selection runs on the GL thread and is skipped after destroy, or when the id already
		// matches the current location.
		win.glThreadController.execute {
			if (destroyed) return@execute
			val current = win.sceneModel.location.getCurrentInfo()
			if (current?.id != id) {
				win.selectLocation(id, false)
			}
		}
	}

	/**
	 * Only GeneralOptions.keepScreenOn decides the flag; the store and device values are logged
	 * and nothing more.
	 */
	private fun updateKeepScreenOn() {
		val generalOptions = GeneralOptions
		val keepScreenOn = generalOptions.keepScreenOn
		val store = AppBuild.store
		val sberDevice = AppBuild.isSberDevice()
		log("GeneralOptions.keepScreenOn=${keepScreenOn}, store=${store}, YoCoreModel.isSberDevice=${sberDevice}")
		if (generalOptions.keepScreenOn) {
			requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		} else {
			requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		}
	}

	private fun scheduleUpdate() {
		if (destroyed) return
		ThreadControllers.getUi().post { pendingVisibility = true }
	}

	/**
	 * Runs when the window starts: applies volume and keep-screen-on once, then listens for option
	 * changes, which refresh only keep-screen-on.
	 */
	private fun onOptionsChanged() {
		optionsListening = true
		updateVolume()
		updateKeepScreenOn()
		YoModel.options.onChange.add(optionsListener)
	}

	private fun startWindow() {
		win.guide.startFirstGuide2()
	}

	/**
	 * Runs when the GL view exists. The focus manager is read inside a GL-thread post because the
	 * stage is used there.
	 */
	private fun initWindow() {
		splashView.visibility = View.GONE
		win.androidGlView.glSurfaceView.setOnKeyListener(keyListener)
		win.glThreadController.post {
			val focusManager = win.androidGlView.stage.ui.focusManager
			focusManager.getOnEdgeReached().add(locationChangeAction)
			uiLayer = focusManager
		}
		scheduleUpdate()
	}

	/**
	 * With an IP-detected location the guide starts only after the dialog closes; otherwise it
	 * starts at once.
	 */
	private fun checkLocation() {
		val detectedLocation = YoModel.locationManager.ipLocation
		if (detectedLocation != null) {
			showLocationDialog(detectedLocation)
			return
		}
		startWindow()
	}

	private fun showLocationDialog(location: LocationIdStore) {
		val locationId = checkNotNull(location.locationId)
		val locationInfo: LocationInfo = LocationInfos.get(locationId)
		val builder = AlertDialog.Builder(requireActivity())
		var message = locationInfo.name
		builder.setMessage(LocalizedStrings.translate("Is this your location?"))
		builder.setTitle(message)

		// Clicking a button dismisses the dialog after its click handler runs. So Yes sets this
		// flag and skips the guide, while No or a cancel lets the dismiss listener start the
		// guide.
		var ignoreHandler = false
		builder.setOnDismissListener {
			if (!ignoreHandler) {
				startWindow()
			}
		}

		builder.setNegativeButton(LocalizedStrings.translate("No"), { dialog, id -> })

		// Yes turns off geolocation, makes the detected location home, and commits with apply.
		builder.setPositiveButton(LocalizedStrings.translate("Yes"), { dialog, id ->
			ignoreHandler = true
			val model = YoModel
			model.locationManager.isGeoLocationEnabled = false
			model.locationManager.homeLocationId = locationInfo.id
			model.locationManager.apply()
		})

		val dialog: AlertDialog = builder.create()
		// Focuses Yes when the dialog shows, so a D-pad user starts on it.
		dialog.setOnShowListener {
			val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
			positiveButton.setFocusable(true)
			positiveButton.setFocusableInTouchMode(true)
			positiveButton.requestFocus()
		}

		dialog.show()
	}

	/**
	 * Runs on the GL thread. When win.role is 2, it only sets glLoaded and does no focus setup.
	 */
	private fun onGlLoaded() {
		if (destroyed) return
		glLoaded = true
		if (win.role == 2) {
			return
		}

		val screenController = win.androidGlView.screen as TvScreen

		// While a location is still being selected, focus goes to the location button with
		// progress shown until onGlInitialLocationChange. Otherwise focus goes to the default
		// button, or to the first toolbar button when there is none.
		if (win.sceneModel.location.isSelectingNow()) {
			val headerLocationButton: HeaderLocationButton = checkNotNull(screenController.getLocationButton())
			headerLocationButton.showProgress()
			headerLocationButton.isFocused = true
			win.sceneModel.location.dispatcher.add(::onGlInitialLocationChange)
		} else {
			val activeHud = screenController.getDefaultFocusButton()
			if (activeHud != null) {
				activeHud.isFocused = true
			} else {
				screenController.getToolbar().getFirstButton().isFocused = true
			}
		}
	}

	/**
	 * Outside demo mode, a back press while the clock is not live only returns to live time.
	 * Otherwise onBackPressed is posted to the UI thread, since this runs on the GL thread.
	 */
	private fun handleBack() {
		val model = win.sceneModel.momentModel.clock
		if (!CoreConfig.isDemo && !model.isLive()) {
			win.sceneModel.momentController.goLive()
			return
		}
		ThreadControllers.getUi().post {
			if (!destroyed) {
				requireActivity().onBackPressed()
			}
		}
	}

	/**
	 * Runs on the GL thread. While a scroll is pending, only ACTION_DOWN acts: back goes to
	 * handleBack, left scrolls the root to the current location, and any other key scrolls to 0.
	 * If nothing is pending, the stage gets the event first; unconsumed confirm keys scroll to 1,
	 * and back goes to handleBack.
	 */
	private fun onKeyEvent(event: KeyEvent, timeMs: Long) {
		var keyCode = event.keyCode
		val controller = win.androidGlView.stage
		if (!glLoaded) return

		if (isScrollPending()) {
			if (event.action == KeyEvent.ACTION_DOWN) {
				when (keyCode) {
					KeyEvent.KEYCODE_BACK -> handleBack()
					KeyEvent.KEYCODE_DPAD_LEFT -> {
						App.mainThread().post { rootFragment.scrollToCurrentLocation() }
					}

					else -> {
						(win.androidGlView.screen as TvScreen).getMainPanel().getScroller().scrollTo(0)
					}
				}
			}
			return
		}
		if (controller.dispatchEvent(NativeKeyEvent(event, timeMs), timeMs)) return
		if (event.action != KeyEvent.ACTION_DOWN) return
		when (keyCode) {
			KeyEvent.KEYCODE_DPAD_CENTER,
			KeyEvent.KEYCODE_ENTER,
			KeyEvent.KEYCODE_BUTTON_A,
			KeyEvent.KEYCODE_BUTTON_THUMBR -> (win.androidGlView.screen as TvScreen)
				.getMainPanel().getScroller().scrollTo(1)

			KeyEvent.KEYCODE_BACK -> handleBack()
		}
	}

	/**
	 * && binds tighter than ||. State 1 at position 0 gives true, and any negative position such
	 * as -0.5 gives true whatever the state. State 0 at position 0 gives false.
	 */
	private fun isScrollPending(): Boolean {
		val dir = (win.androidGlView.screen as TvScreen).getMainPanel().getScroller()
		val state = dir.getState()
		val position = dir.getPosition()
		return state == 1 && position == 0f || position < 0
	}

	/**
	 * Needs the "selectedLandscapeId" extra. Only ids starting with "com.yowindow." enter the
	 * selected-landscapes list. The id is stored on the geolocation info when home is selected and
	 * geolocation is on, otherwise on the resolved location's info. The landscape then loads on
	 * the GL thread unless the window is destroyed.
	 */
	fun handleIntent(intent: Intent?) {
		if (intent == null) return

		val landscapeId: String = intent.getStringExtra("selectedLandscapeId") ?: return
		GeneralOptions.isLandscapeWasSelected = true
		if (landscapeId.startsWith("com.yowindow.")) {
			GeneralOptions.selectedLandscapesOptions.selectLandscape(landscapeId)
		}
		val c = this.win.sceneModel.location
		val locationManager = c.getLocationManager()
		var location = locationManager.resolveId(c.requireCurrentInfo().id)
		val locationInfo = LocationInfos.get(location)
		if (c.isHomeSelectedNow() && locationManager.isGeoLocationEnabled) {
			locationManager.geoLocationInfo.landscapeId = landscapeId
		} else {
			locationInfo.landscapeId = landscapeId
		}
		locationInfo.apply()
		locationManager.invalidate()
		locationManager.apply()
		win.glThreadController.execute {
			if (win.isDestroyed) return@execute
			win.loadLandscape(landscapeId, false)
		}
	}

	/**
	 * Suspends the window before launching; onActivityResult resumes it under
	 * REQUEST_GET_LANDSCAPE.
	 */
	fun openTvLandscapeOrganizer(id: String?) {
		val intent = Intent(activity, TvLandscapeOrganizerActivity::class.java)
		intent.putExtra("openEnabled", false)
		intent.putExtra("selectedLandscapeId", id)
		intent.putExtra("extra_open_camera_enabled", false)
		intent.putExtra("extra_landscape_selection_mode", true)
		this.suspendWindow()
		startActivityForResult(intent, REQUEST_GET_LANDSCAPE)
	}

	fun openLandscapeOrganizer(landscapeId: String?) {
		val intent = Intent()
		intent.putExtra("openEnabled", false)
		intent.putExtra("selectedLandscapeId", landscapeId)
		intent.putExtra("extra_open_camera_enabled", false)
		intent.putExtra("extra_landscape_selection_mode", true)
		intent.setClass(requireActivity(), LandscapeOrganizerActivity::class.java)
		this.suspendWindow()
		this.startActivityForResult(intent, REQUEST_GET_LANDSCAPE)
	}

	fun refreshLocation() {
		checkLocation()
	}

	/**
	 * Scales the saved volume by 0.2, so 0.5 becomes 0.1; paused forces 0.
	 */
	fun updateVolume() {
		var value = SoundOptions.volume * 0.2f
		if (paused) {
			value = 0f
		}
		win.soundManager.setVolume(value)
	}

	/**
	 * Makes the GL surface focusable so it can receive keys. When the edition-conflict dialog
	 * shows, the method returns early: onGlLoaded never runs, glLoaded stays false, and keys are
	 * dropped.
	 */
	fun onReady() {
		if (destroyed) return
		val uiLayer = win.androidGlView.glSurfaceView
		uiLayer.setFocusable(true)
		uiLayer.setFocusableInTouchMode(true)
		if (AppBuild.edition == Tier.UNLIMITED && !CoreConfig.isDebug
			&& AndroidUtil.isPackageInstalled(requireActivity(), "yo.app.free")
			&& GeneralOptions.isFreeAppReminderEnabled()
		) {
			val originRequest = EditionConflictDialog.create(requireActivity())
			originRequest.show()
			return
		}

		win.glThreadController.execute { onGlLoaded() }
		// The location question is asked only when no home location exists yet.
		if (YoModel.locationManager.findHomeLocationId() == null) {
			checkLocation()
		}
		this.rootFragment.afterAppReady()
	}

	fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
		// Request code 2 matches the pending-callback check in onRequestPermissionsResult.
		permissionUiController.requestPermissionsWithCallback(2, permissions, callback)
	}

	fun getBackStackController(): BackStackController {
		return backStackController
	}

	fun getEventDispatcher(): UnitSignal {
		return eventDispatcher
	}

	val rootFragment: TvRootFragment get() {
		// Throws when there is no parent fragment or the parent is not a TvRootFragment.
		return requireParentFragment() as TvRootFragment
	}

	fun getWindow(): AndroidWindow {
		return win
	}

	/**
	 * Handling waits until the preload task finishes, deferring once to onAppReady if needed. The
	 * window is resumed only when GL is active.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		val callback = Runnable {
			if (requestCode == REQUEST_GET_LANDSCAPE) {
				handleIntent(data)
				if (win.isGlActive) {
					resumeWindow()
				}
			}
		}
		if (win.preloadTask?.isFinished == true) {
			callback.run()
		} else {
			win.onAppReady.once { callback.run() }
		}
	}

	/**
	 * After an orientation change, waits for a layout whose width differs from the width at the
	 * time of the change, then removes itself and fires eventDispatcher once. If the width never
	 * changes, the listener stays registered.
	 */
	override fun onConfigurationChanged(newConfig: Configuration) {
		val newOrientation = newConfig.orientation
		super.onConfigurationChanged(newConfig)
		if (lastOrientation != newOrientation) {
			lastOrientation = newOrientation
			val v = requireView()
			val viewTreeObserver = v.viewTreeObserver
			val w = v.width
			viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
				override fun onGlobalLayout() {
					if (v.width != w) {
						v.viewTreeObserver.removeOnGlobalLayoutListener(this)
						getEventDispatcher().fire()
					}
				}
			})
		}
	}

	/**
	 * Turns on television mode in the device profile. The paused state comes from TvActivity or
	 * MainActivity; any other host keeps true.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		log("TvFragment.onCreate()")
		DeviceProfile.setTelevisionMode(true)
		val activity = getActivity()

		permissionUiController = PermissionUiController(this)
		if (activity is TvActivity) {
			paused = activity.paused
		} else if (activity is MainActivity) {
			paused = activity.isPaused
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val intent = requireActivity().getIntent()
		val result = inflater.inflate(R.layout.tv_fragment, container, false)
		// When loading failed, the error dialog is posted and win, splashView and
		// backStackController stay uninitialized.
		if (!RsSystemContext.nativeLoadFailed && RsSystemContext.statusMessage == null) {
			splashView = result.findViewById(R.id.splash_view)
			val window = result.findViewById<View?>(R.id.main_content) as FrameLayout
			val intentParser = ActivityIntentParser()
			try {
				// A bad intent shows a toast, but the parser is still handed to the window as
				// start options.
				intentParser.parseIntent(intent)
			} catch (e: YoActivityInputException) {
				Toast.makeText(activity, LocalizedStrings.translate("Landscape load error"), Toast.LENGTH_SHORT)
					.show()
			}
			this.win = TvAppScreen(this, checkNotNull(container))
			this.win.attachTo(window)
			this.win.pendingStartOptions = intentParser
			// Listeners are added before start() so that no window event is missed.
			this.win.onGlViewCreated.add(windowReadyAction)
			this.win.startEvent.add(windowStartedAction)
			this.win.onAppReady.add(glInitAction)
			this.win.start()
			// The window must have a preload task once started; checkNotNull throws otherwise.
			checkNotNull(this.win.preloadTask).start()
			this.backStackController = BackStackController(this.win)
			if (intentParser.label != null) {
				getBackStackController().selectLocation(intentParser.label, false)
			}
		} else {
			App.mainThread().post {
				if (RsSystemContext.nativeLoadFailed) {
					ResourceErrorDialog.create(requireActivity(), "tv-rslib").show()
					CrashReporter.recordException(RuntimeException("TV, Rslib load error reported"))
				} else {
					ResourceErrorDialog.create(requireActivity(), "tv-res").show()
					CrashReporter.recordException(RuntimeException("TV, Resource NOT found dialog shown"))
				}
			}
		}

		return result
	}

	override fun onDestroy() {
		super.onDestroy()
		destroyed = true
		permissionUiController.reset()
		if (optionsListening) {
			YoModel.options.onChange.remove(optionsListener)
		}
		// Window listeners are removed only if the window was built, keeping teardown valid after
		// a load failure.
		if (this::win.isInitialized) {
			this.win.onGlViewCreated.remove(windowReadyAction)
			this.win.startEvent.remove(windowStartedAction)
			this.win.onAppReady.remove(glInitAction)
			// Key, focus and location listeners are removed only when the window is created and
			// ready.
			if (this.win.isGlActive) {
				this.win.androidGlView.glSurfaceView.setOnKeyListener(null)
				uiLayer?.getOnEdgeReached()?.remove(locationChangeAction)
				uiLayer = null
				val b = this.win.sceneModel.location
				if (b.dispatcher.has(::onGlInitialLocationChange)) {
					b.dispatcher.once(::onGlInitialLocationChange)
				}
			}
			getBackStackController().dispose()
			this.win.dispose()
		}
	}

	override fun onPause() {
		super.onPause()
		log("TvActivity.onPause()")
		if (destroyed || !this::win.isInitialized) return
		paused = true
		this.win.onPause()
		// Volume is updated only while the window is not stopped; resume does the same.
		if (!this.win.isStopped) {
			updateVolume()
		}
	}

	override fun onRequestPermissionsResult(
		requestCode: Int, permissions: Array<String>,
		grantResults: IntArray
	) {
		// Results are ignored unless a callback is pending for code 2.
		if (!permissionUiController.hasPendingCallback(2)) return
		permissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults)
	}

	override fun onResume() {
		super.onResume()
		log("TvActivity.onResume()")
		if (destroyed || !this::win.isInitialized) return
		paused = false
		this.win.onResume()
		if (!this.win.isStopped) {
			updateVolume()
		}

	}

	override fun onStart() {
		super.onStart()
		if (this::win.isInitialized) this.win.onStart()
		log("TvActivity.onStart()")
	}

	override fun onStop() {
		super.onStop()
		if (this::win.isInitialized) this.win.onStop()
		log("TvActivity.onStop()")
	}

	fun handleViewIntent(intent: Intent) {
		// Case-insensitive match on the VIEW action; other actions are ignored.
		if ("android.intent.action.VIEW".equals(intent.action, ignoreCase = true)) {
			handleLandscapeIntent(intent)
		}
	}

	/**
	 * Pairs with suspendWindow, which is called before the landscape organizers launch.
	 */
	fun resumeWindow() {
		this.win.resumeAfterNativeWindow()
	}

	fun suspendWindow() {
		this.win.pauseForNativeWindow()
	}

	companion object {
		/**
		 * Request code for landscape selection results checked in onActivityResult.
		 */
		const val REQUEST_GET_LANDSCAPE: Int = 2
	}
}
