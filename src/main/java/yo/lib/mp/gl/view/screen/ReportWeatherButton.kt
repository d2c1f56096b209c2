/*
 * Round button that opens the weather-report screen and is shown only for the home location.
 * Location and options changes recompute the target visibility on the main thread, and the result
 * is applied on the button's own thread. Stage interactive-change events reapply the stored value
 * directly. In release mode the stage must also be portrait. Subscriptions are added on joining
 * the stage and removed on leaving it.
 */
package yo.lib.mp.gl.view.screen

import rs.core.App
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.service.Analytics
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.ui.ButtonWidget
import yo.core.options.GeneralOptions
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.model.YoModel

class ReportWeatherButton(private val view: GlScreenView) : ButtonWidget() {
  private var visible = false
  /**
   * Written on the main thread and copied into visible inside the posted task, so the widget
   * thread applies the latest computed value.
   */
  private var pendingVisible = false
  private val locationListener: ObjectEventListener<DeltaEvent>
  private val optionsListener: ObjectEventListener<Any?>

  private var buttonName: String? = "round-button"

  init {
    val main = YoStage.instance
    handlesMotion = true
    icon = main.textStyle.createBitmap("report_weather")
    setVisibilityBinding(view.screen.hudReadConflict)
    locationListener = object : ObjectEventListener<DeltaEvent> {
      override fun onEvent(value: DeltaEvent) {
        updateState()
      }
    }
    optionsListener = object : ObjectEventListener<Any?> {
      override fun onEvent(value: Any?) {
        updateState()
      }
    }
  }

  private fun updateState() {
    App.getMainThreadController().start()
    val locationManager = YoModel.locationManager
    // Only the exact id "#home" counts; any other selected location hides the button.
    val isHome = locationManager.selectedId == "#home"
    pendingVisible = view.displayMode != 3
      && view.displayMode != 2
      && DeviceInfo.isAvailable()
      && isHome
    threadController.postTask {
      if (isDisposed) return@postTask
      visible = pendingVisible
      updateVisibility()
    }
  }

  private fun onOrientationChange(value: Any?) {
    updateVisibility()
  }

  private fun updateVisibility() {
    // Outside release mode orientation is ignored: a visible button in landscape shows in a debug
    // build but is hidden in release.
    isVisible = visible && (!DeviceInfo.isReleaseMode() || requireStage().isPortrait())
  }

  override fun doStageAdded() {
    super.doStageAdded()
    App.getMainThreadController().postTask { subscribeAsync(this) }
    // Bound references to the same function on the same object compare equal in Kotlin, which lets
    // the remove in doStageRemoved match this entry.
    requireStage().interactiveChangedEvent.add(::onOrientationChange)
  }

  override fun doStageRemoved() {
    super.doStageRemoved()
    requireStage().interactiveChangedEvent.remove(::onOrientationChange)
    App.getMainThreadController().postTask { unsubscribeAsync(this) }
  }

  override fun onClick() {
    App.getMainThreadController().postTask { onClickAction(this) }
  }

  override var styleClass: String?
    get() {
      return buttonName
    }
    set(s) {
      buttonName = s
    }


  companion object {

    private fun onClickAction(t: ReportWeatherButton) {
      Analytics.sendEvent("ugc_weather_button_action", null)
      GeneralOptions.markFeatureSeen("reportWeatherButton")
      t.view.commands.showReportWeather()
    }

    private fun subscribeAsync(t: ReportWeatherButton) {
      if (t.isDisposed) return
      // State is computed before the listeners are added, so the button has a value even if no
      // change event fires.
      t.updateState()
      val model = YoModel
      model.locationManager.onChange.addListener(t.locationListener)
      model.options.onChange.addListener(t.optionsListener)
    }

    private fun unsubscribeAsync(t: ReportWeatherButton) {
      val model = YoModel
      model.locationManager.onChange.removeListener(t.locationListener)
      model.options.onChange.removeListener(t.optionsListener)
    }

  }
}
