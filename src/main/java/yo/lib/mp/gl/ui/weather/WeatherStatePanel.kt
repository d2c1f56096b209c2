/*
 * Shows a fading status line for the current location's weather, with a detail line and an
 * optional station "change" button below it. Depending on state the line says the weather is
 * updating, shows an error, says there is no weather or that it has expired, or describes the
 * weather. When the panel joins the stage it listens to moment changes, weather load starts, a
 * refresh timer and touch input, and it posts attachWeatherTask to the App thread controller to
 * adopt any load task already running. Load start and finish events post runnables back to the
 * panel's own threadController, which set the updating flag and may restart the refresh timer.
 * Every route ends in updateView, and a tap on release fires settingsRequest or dismissRequest.
 */
package yo.lib.mp.gl.ui.weather

import rs.core.App
import rs.core.CoreConfig
import rs.core.RsError
import rs.core.CoreRunnable
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings.translate
import rs.core.log
import rs.core.net.NetworkMonitor
import rs.core.net.NetworkState
import rs.core.service.CrashReporter
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.core.time.RsTimer
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.gl.ui.IPressable
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.PressableControl
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.VerticalLayout
import yo.core.location.LocationInfo2
import yo.core.location.moment.MomentDelta
import yo.core.location.moment.MomentModel
import yo.core.weather.WeatherLoadTask
import yo.core.weather.WeatherText.describeWeather
import yo.core.weather.WeatherText.formatElapsed
import yo.lib.mp.gl.core.YoStage

/**
 * The outer VerticalLayout from createLayout stacks three children built in doInit: a horizontal
 * row holding the label and reload buttons, then the change button, then the details button.
 */
class WeatherStatePanel(momentModel: MomentModel): PressableControl(LayoutBox(createLayout())) {
	private var interactionEnabled = false
	private var labelButton: ButtonWidget? = null
	private var reloadButton: ButtonWidget? = null
	private var detailsButton: ButtonWidget? = null
	private var changeButton: ButtonWidget? = null
	private var horizontalContainer: LayoutBox? = null
	private var weatherLoading = false
	/**
	 * While this timer runs, updateView may show the error state. Once it stops, updateView falls
	 * through to the branch that hides the panel, and each tick re-evaluates the view.
	 */
	private var refreshTimer: RsTimer = RsTimer(1000L, 1)
	private var pencilIcon: TextureBitmap? = null
	private var smallPencilIcon: TextureBitmap? = null
	/**
	 * Set true by TaskStartRunnable and false by TaskDoneRunnable; in updateView it outranks every
	 * other label state and hides the reload button.
	 */
	private var updating = false
	/**
	 * Reassigned from NetworkState.isOffline() after each finished load; while true, updateView
	 * skips the expired state.
	 */
	private var hasLoadedWeather = false
	private var internetAvailable = false
	/**
	 * Overwritten on each updateView with the error of the weather, or of its original when one
	 * exists; onMotionUp reads it to decide whether a tap dismisses.
	 */
	var weatherError: RsError? = null
	/**
	 * The load task whose finish and progress signals the panel currently listens to, or null when
	 * none is tracked.
	 */
	private var currentWeatherTask: CompositeTask? = null
	/**
	 * Kept as one instance so unsubscribe in detachWeatherTask matches the subscribe in
	 * attachWeatherTask.
	 */
	private val networkListener: () -> Unit = {
		onConnectionChecked()
	}
	/**
	 * A tap on the reload button posts to the App thread controller, which starts the weather
	 * location's load tasks.
	 */
	private val reloadSignalListener = ObjectEventListener<Any?> { _ ->
		App.threadController().postTask {
			momentModel.location.weatherLocation.startLoadTasks(true, 0L, true)
		}
	}

	private val momentModel: MomentModel
	private var stateName = "WeatherStatePanel"
	/**
	 * Redraws only when the delta reports everything changed or the weather changed; other moment
	 * changes are ignored.
	 */
	private val momentDeltaListener = ObjectEventListener<Any?> { event ->
		var delta = (event as DeltaEvent).delta as MomentDelta
		if (!delta.allChanged && !delta.weatherChanged) return@ObjectEventListener
		updateView()
	}
	/**
	 * When false, updateView hides the reload button and skips both the error and the expired
	 * states.
	 */
	var errorsVisible = true
	/**
	 * An already finished task is skipped because its finish signal has fired and taskDoneListener
	 * would never run. A non-null currentWeatherTask is reported and its listeners removed, then
	 * overwritten.
	 */
	private val taskStartedListener = ObjectEventListener<Any?> {
		App.threadController().start()
		if (currentWeatherTask != null) {
			CrashReporter.logException(IllegalStateException("myCurrentWeatherTask is not null"))
			currentWeatherTask?.let {
				it.onFinishSignal.removeListener(taskDoneListener)
				it.onProgressSignal.removeListener(taskProgressListener)
			}
		}
		// The event must carry a TaskEvent with a CompositeTask, or the cast throws.
		var task = (it as TaskEvent).task as CompositeTask
		if (task.isFinished) return@ObjectEventListener
		currentWeatherTask = task
		task.onProgressSignal.addListener(taskProgressListener)
		task.onFinishSignal.addListener(taskDoneListener)
		// updating is set on the panel's own thread through TaskStartRunnable, not in this
		// listener.
		threadController.postRunnable(TaskStartRunnable(this))
	}
	private val taskDoneListener: ObjectEventListener<TaskEvent> = object : ObjectEventListener<TaskEvent> {
		override fun onEvent(value: TaskEvent) {
			// Keeps the tracked task before it is cleared, so the tree scan below still has it; a
			// finish with no tracked task throws.
			val doneTask = currentWeatherTask ?: throw NullPointerException("myCurrentWeatherTask is null")
			currentWeatherTask?.let {
				it.onFinishSignal.removeListener(this)
				it.onProgressSignal.removeListener(taskProgressListener)
			}
			currentWeatherTask = null
			// True when some WeatherLoadTask in the finished tree has an updated request;
			// TaskDoneRunnable receives it and restarts the refresh timer only when it is true.
			val isError = hasActiveWeatherLoad(doneTask)
			threadController.postRunnable(TaskDoneRunnable(this@WeatherStatePanel, isError))
			hasLoadedWeather = NetworkState.isOffline()
		}
	}
	private val timerListener = ObjectEventListener<RsTimer> {
		updateView()
	}
	/**
	 * Progress events are ignored; a fixed instance lets the add and remove calls pair up.
	 */
	private val taskProgressListener: ObjectEventListener<Event> =
		NoopTaskProgressListener()
	/**
	 * Fired with "currentSettings" when a tap lands while the change button shows; dismissRequest
	 * is fired with null when a tap lands while an error is set.
	 */
	var settingsRequest = FunctionSignal<Any?>()
	var dismissRequest = FunctionSignal<Any?>()
	/**
	 * Move events re-evaluate the press, so sliding a finger off the panel makes isHit false and
	 * unpresses the target.
	 */
	private val motionListener = ObjectEventListener<TouchEvent>(){
		if (it.isDown) {
			onMotionDown(it)
		}
		else if (it.isMove) {
			onPressChanged()
		}
		else if (it.isUp) {
			onMotionUp(it)
		}
	}

	/**
	 * Starts hidden and fully transparent; updateView fades it in with animateAlpha.
	 */
	init {
		name = "weatherStatePanel"
		isVisible = false
		alpha = 0f
		handlesMotion = (false)
		this.momentModel = momentModel
	}

	/**
	 * Stopping the timer first keeps ticks from calling updateView on a disposed panel.
	 */
	override fun doDispose() {
		refreshTimer.stop()
		super.doDispose()
	}

	/**
	 * Needs a stage and YoStage's text style, and throws without them. Both pencil bitmaps come
	 * from the same name; the 0.8-scaled one becomes the details icon when interaction is enabled.
	 */
	override fun doInit() {
		val uiManager = stage?.ui ?: throw NullPointerException("stage is null")
		val style = uiManager.controlStyle
		val textFormat = checkNotNull(YoStage.instance.textStyle)
		pencilIcon = textFormat.createBitmap("pencil")
		pencilIcon!!.scaleX = 1f
		pencilIcon!!.scaleY = 1f
		smallPencilIcon = textFormat.createBitmap("pencil")
		smallPencilIcon!!.scaleX = 0.8f
		smallPencilIcon!!.scaleY = 0.8f
		val horizontalLayout = HorizontalLayout()
		horizontalLayout.verticalAlign = 2
		val horizontalContainer = LayoutBox(horizontalLayout)
		this.horizontalContainer = horizontalContainer
		val container = checkNotNull(this.container)
		container.addChild(horizontalContainer)

		val scale = uiManager.scale

		val labelButton = ButtonWidget()
		labelButton.handlesMotion = true
		labelButton.name = "RsButtonTransparent"
		labelButton.setAlphaKey("alpha")
		labelButton.setColorKey("color")
		labelButton.init()
		labelButton.ensureLabel().text = ""
		// The label's width limit scales with the UI, so at scale 2 it is 600.
		labelButton.ensureLabel().maxWidth = 300 * scale
		labelButton.isInteractive = false
		this.labelButton = labelButton
		horizontalContainer.addChild(labelButton)
		labelButton.validate()

		val reloadButton = ButtonWidget()
		reloadButton.handlesMotion = true
		reloadButton.setAlphaKey("alpha")
		reloadButton.setColorKey("color")
		this.reloadButton = reloadButton
		reloadButton.name = "RsButtonTransparent"
		reloadButton.clickEvent.addListener(this.reloadSignalListener)
		reloadButton.icon = textFormat.createBitmap("reload")
		reloadButton.pivotX = 0 * scale
		reloadButton.pivotY = reloadButton.pivotX
		// The reload button is a square of 44 scaled units, so 88 on each side at scale 2.
		reloadButton.contentWidth = 44 * scale
		reloadButton.contentHeight = reloadButton.contentWidth
		horizontalContainer.addChild(reloadButton)

		val changeButton = ButtonWidget()
		changeButton.handlesMotion = true
		changeButton.name = "RsButtonTransparent"
		changeButton.setAlphaKey("alpha")
		changeButton.setColorKey("color")
		changeButton.init()
		changeButton.setPaddingTop(0f)
		changeButton.minHeight = 0f
		changeButton.ensureLabel().text = translate("Change")
		changeButton.icon = pencilIcon
		changeButton.setIconAlignment(2)
		changeButton.isInteractive = false
		this.changeButton = changeButton
		changeButton.validate()
		container.addChild(changeButton)
		// The change and details buttons start hidden, and updateView decides when they appear.
		changeButton.isVisible = false

		val detailsButton = ButtonWidget()
		detailsButton.name = "RsButtonTransparent"
		detailsButton.handlesMotion = true
		detailsButton.setAlphaKey("alpha")
		detailsButton.setColorKey("color")
		detailsButton.init()
		detailsButton.setPaddingTop(0f)
		detailsButton.minHeight = 0f
		detailsButton.ensureLabel().fontStyle = style.smallFontStyle
		detailsButton.ensureLabel().maxWidth = 300 * scale
		detailsButton.isInteractive = false
		detailsButton.setIconAlignment(1)
		this.detailsButton = detailsButton
		detailsButton.isVisible = false
		detailsButton.isInteractive = false
		detailsButton.validate()
		container.addChild(detailsButton)
	}

	/**
	 * The row gap scales with the UI, so at scale 1.5 it is 15. Attaching to the load task is
	 * posted to the App thread, while updateView runs at once with the current state.
	 */
	override fun doStageAdded() {
		super.doStageAdded()
		threadController.start()
		val uiManager = stage?.ui ?: throw NullPointerException("stage is null")
		val scale = uiManager.scale
		val horizontalLayout = horizontalContainer!!.layout as HorizontalLayout
		horizontalLayout.gap = 10 * scale
		refreshTimer.tickEvent.addListener(timerListener)
		onMotion.addListener(motionListener)
		momentModel.changes.addListener(momentDeltaListener)
		momentModel.location.weatherLocation.getLoadEvent().addListener(taskStartedListener)
		App.threadController().postTask { attachWeatherTask() }
		updateView()
	}

	/**
	 * Removes the listeners added in doStageAdded; detaching is posted to the App thread, the same
	 * thread that ran the attach.
	 */
	override fun doStageRemoved() {
		App.threadController().postTask { detachWeatherTask() }
		momentModel.changes.removeListener(momentDeltaListener)
		momentModel.location.weatherLocation.getLoadEvent().removeListener(taskStartedListener)
		refreshTimer.tickEvent.removeListener(timerListener)
		onMotion.removeListener(motionListener)
		super.doStageRemoved()
	}

	override fun isPressed(): Boolean {
		return super.isPressed()
	}

	/**
	 * Returns early when the state is unchanged, so updatePressState and its updateView run only
	 * on a real change.
	 */
	override fun setPressed(pressed: Boolean) {
		if (super.isPressed() == pressed) return
		super.setPressed(pressed)
		updatePressState()
	}

	override val styleClass: String?
		get() = stateName

	/**
	 * The flag and interactivity are always stored, but the details icon is set only when the
	 * panel is already initialized.
	 */
	fun setInteractionEnabled(value: Boolean) {
		if (this.interactionEnabled == value) return
		this.interactionEnabled = value
		isInteractive = value
		if (!isInitialized) return
		val icon = if (value) smallPencilIcon!! else null
		detailsButton!!.icon = icon
	}

	fun resetPress() {
		setPressed(false)
	}

	/**
	 * Runs on the App thread and returns early if the panel is disposed. It adopts a load that
	 * started before the panel joined the stage, so that load's finish still reaches
	 * TaskDoneRunnable, though updating is not set here.
	 */
	private fun attachWeatherTask() {
		if (this.isDisposed) return
		internetAvailable = NetworkMonitor.isConnected
		NetworkMonitor.events.subscribe(this.networkListener)
		var task = this.momentModel.location.weatherLocation.getLoadTask()
		this.currentWeatherTask = task
		if (task != null) {
			task.onFinishSignal.addListener(taskDoneListener)
			task.onProgressSignal.addListener(taskProgressListener)
		}
		threadController.postRunnable(UpdateViewRunnable(this))
	}

	/**
	 * Clears currentWeatherTask, so a later taskStartedListener call finds no stale task.
	 */
	private fun detachWeatherTask() {
		NetworkMonitor.events.unsubscribe(this.networkListener)
		val task = this.currentWeatherTask
		if (task != null) {
			task.onFinishSignal.removeListener(this.taskDoneListener)
			task.onProgressSignal.removeListener(this.taskProgressListener)
			this.currentWeatherTask = null
		}
	}

	// True when any weather load task in the tree, unwrapping thread switches, has its request updated.
	private fun hasActiveWeatherLoad(task: CompositeTask): Boolean {
		var result = false
		val children = task.children
		for (i in 0 until children.size) {
			var child = children[i]
			if (child is ThreadSwitchTask) {
				// A thread-switch child is replaced by its target, and a null target throws.
				child = child.target ?: throw NullPointerException("task.target is null")
			}
			if (child is CompositeTask) {
				if (!hasActiveWeatherLoad(child)) continue
			} else if (!(child as WeatherLoadTask).request.isUpdated) {
				continue
			}
			result = true
		}
		return result
	}

	/**
	 * Connectivity is read on the caller's thread, then applied on the panel's threadController.
	 */
	private fun onConnectionChecked() {
		val connected = NetworkMonitor.isConnected
		if (isDisposed) return
		threadController.postTask {
			applyConnectionState(connected)
		}
	}

	private fun applyConnectionState(connected: Boolean) {
		this.internetAvailable = connected
		updateView()
	}

	private fun onMotionDown(value: TouchEvent) {}

	private fun onMotionUp(value: TouchEvent) {
		// A tap acts only if the panel is still pressed, the touch is still over it and the event
		// is unconsumed; the change button takes priority over dismiss.
		if (!(isPressed() && isHit && !value.consumed)) return
		if (changeButton!!.isVisible) {
			settingsRequest.fire("currentSettings")
		} else if (weatherError != null) {
			dismissRequest.fire(null)
		}
	}

	private fun onPressChanged() {
		updatePressState()
	}

	/**
	 * The press shows only while the touch stays over the panel, and it is mirrored onto
	 * pressTarget when that target is an IPressable.
	 */
	private fun updatePressState() {
		val pressed = isPressed() && isHit
		val target = pressTarget
		if (target is IPressable) {
			target.pressed = pressed
		}
		this.updateView()
	}

	/**
	 * The first matching state wins, in this order: updating, error (only while the timer runs),
	 * no weather, expired, hidden once the timer stops, and otherwise a weather description.
	 * Example: not updating, no error, weather present, not expired and timer running gives the
	 * description.
	 */
	fun updateView() {
		this.threadController.start()
		val momentModel = this.momentModel
		val weather = momentModel.weather
		val locationInfo = momentModel.location.getCurrentInfo()
		// A station is resolved only for the "current" source, falling back from the location's
		// own station to its city's station.
		var isCurrent = weather.getSource() == "current"
		var weatherError = weather.getError()
		var isWeatherExpired = weather.isExpired
		if (weather.hasOriginal) {
			val originalWeather = weather.original
			isCurrent = originalWeather.condition == "current"
			weatherError = originalWeather.error
			isWeatherExpired = originalWeather.isUpdating
			log("isSubstituted=true, weatherError=" + weatherError + ", original.weatherError=" + weatherError + ", isWeatherExpired=" + isWeatherExpired)
		}
		var station: LocationInfo2? = null
		if (isCurrent) {
			station = locationInfo?.stationInfo
			if (station == null) {
				station = locationInfo?.cityInfo?.stationInfo
			}
		}
		// Example: a PWS or MADIS station, the device online and the weather expired with no error
		// gives true, which later shows the change button and the "Station is out of order" text.
		val isStationOutOfOrder = (station != null && station.isPwsOrMadis && internetAvailable && (weatherError != null || isWeatherExpired))
		// The reload button needs an error, a connection and visible errors, with no update
		// running; an error whose id is "internetAccessLocked" never shows it.
		reloadButton!!.isVisible = !updating && weatherError != null && internetAvailable && errorsVisible && weatherError.id != "internetAccessLocked"
		horizontalContainer!!.invalidateLayout()
		this.weatherError = weatherError
		var errorKey = weatherError?.message
		// No error gives null; an error with a null message gives "Update error"; otherwise the
		// message is used as the translation key.
		var errorText = when {
			weatherError == null -> null
			errorKey == null -> translate("Update error")
			else -> translate(errorKey)
		}
		val textLabel = checkNotNull(labelButton!!.label)
		var isErrorState = false
		var isExpiredState = false
		val show = when {
			updating -> {
				textLabel.text = translate("Updating weather") + "..."
				labelButton!!.icon = null
				true
			}
			(weatherError != null && errorsVisible && weatherError.id != "internetAccessLocked" && refreshTimer.isRunning) -> {
				isErrorState = true
				textLabel.text = translate(errorText ?: "Update error")
				true
			}
			!weather.hasWeather -> {
				val noWeatherText = translate("No weather")
				textLabel.text = if (!internetAvailable) translate("No connection") else noWeatherText
				true
			}
			isWeatherExpired && errorsVisible && !hasLoadedWeather -> {
				isExpiredState = true
				val expiredText = translate("Weather expired")
				val expiredOrForecastText = if (weather.hasOriginal) translate("Forecast displayed") else expiredText
				textLabel.text = if (isStationOutOfOrder) translate("Station is out of order") else expiredOrForecastText
				true
			}
			// Once the timer stops, release builds report nothing to show, while debug builds show
			// the panel only while it is pressed.
			!refreshTimer.isRunning -> {
				if (CoreConfig.debug) isPressed() else false
			}
			else -> {
				val description = describeWeather(weather)
				textLabel.text = description
				true
			}
		}
        labelButton!!.isVisible = true
		// The change button appears only for an out-of-order station while the label is in the
		// error or expired state.
		changeButton!!.isVisible = isStationOutOfOrder && (isErrorState || isExpiredState)
		if (changeButton!!.isVisible) {
			if (station != null) {
				changeButton!!.setLabelText(station.name)
			}
			else {
				changeButton!!.setLabelText(translate("Change"))
			}
		}
		// With nothing to show and the panel already hidden, the details and fade work is skipped.
		if (!show && !this.isVisible) return
		// Details are hidden only while updating with no error and no connection.
		val showDetails = !(updating && weatherError == null && !internetAvailable)
		if (detailsButton!!.isVisible != showDetails) {
			detailsButton!!.isVisible = showDetails
			checkNotNull(container).requestRedraw()
			this.requestRedraw()
		}
		if (showDetails) {
			var details = ""
			// Example: station name "Central", displayId "C1", not PWS or MADIS gives "Airport C1
			// - Central"; if displayId equals the name, only the name is used.
			if (weather.getSource() == "current" && station != null && station.name != null) {
				details = station.name ?: ""
				val changeButtonName = station.displayId
				if (changeButtonName != null && changeButtonName != details) {
					details = "$changeButtonName - $details"
				}
				if (!station.isPwsOrMadis) {
					details = translate("Airport") + " " + details
				}
			}
			// In the expired state, a second line gives the observation age, taken from the
			// original's timestamp when weather is substituted.
			if (station != null && isExpiredState) {
				details += "\n" + translate("Observed")
				val updateTime = weather.updateTime.time
				val observedTime = if (weather.hasOriginal) weather.original.timestamp else updateTime
				details += " " + formatElapsed(observedTime)
			}
			// Offline with weather present, the whole detail text is replaced by "No connection".
			if (!internetAvailable && weather.hasWeather) {
				details = translate("No connection")
			}
			detailsButton!!.ensureLabel().text = details
			// The details button stays hidden whenever the composed text is empty.
			val changeButtonName = details != ""
			detailsButton!!.isVisible = changeButtonName
			detailsButton!!.requestRedraw()
			this.requestRedraw()
		}
		// When the panel is about to appear, alpha is reset to 0 so the fade starts from
		// transparent.
		if (show && !this.isVisible) {
			alpha = 0f
		}
		animateAlpha(if (show) 1f else 0f)
		this.requestRedraw()
		this.labelButton!!.requestRedraw()
		horizontalContainer!!.requestRedraw()
		validate()
	}

	/**
	 * Runs on the panel's threadController after taskStartedListener adopts a new load.
	 */
	private class TaskStartRunnable(private val panel: WeatherStatePanel) : CoreRunnable {
		override fun run() {
			panel.updating = true
			panel.updateView()
		}
	}

	/**
	 * b is stored in weatherLoading first, so inside the branch the delay is always 3000 ms.
	 * Cancel then start restarts the count, which keeps the error state on screen.
	 */
	private class TaskDoneRunnable(private val panel: WeatherStatePanel, private val b: Boolean) : CoreRunnable {
		override fun run() {
			panel.weatherLoading = b
			panel.updating = false
			if (b) {
				panel.refreshTimer.delay =
					(if (panel.weatherLoading) 3000L else 1000L)
				panel.refreshTimer.cancel()
				panel.refreshTimer.start()
			}
			panel.updateView()
		}
	}

	/**
	 * Lets attachWeatherTask, which runs on the App thread, ask for a redraw on the panel's
	 * threadController.
	 */
	private class UpdateViewRunnable(private val panel: WeatherStatePanel) : CoreRunnable {
		override fun run() {
			panel.updateView()
		}
	}

	companion object  {
		/**
		 * Kept in the companion because the superclass constructor call needs the layout before
		 * any instance exists.
		 */
		private fun createLayout(): VerticalLayout {
			val result = VerticalLayout()
			result.gap = 5f
			return result
		}
	}
}

/**
 * Takes progress events and does nothing with them.
 */
private class NoopTaskProgressListener : ObjectEventListener<Event> {
	override fun onEvent(value: Event) {
	}
}
