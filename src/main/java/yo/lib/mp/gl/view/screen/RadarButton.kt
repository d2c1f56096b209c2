/*
 * Round button that opens the radar view. It shows a radar icon when the selected location
 * supports radar and a map icon otherwise. On joining the stage it subscribes through the main
 * thread to location changes, which update the icon, and remote-config changes, which update
 * visibility and icon, and it computes both at once. Values are computed on the main thread and
 * applied on the widget's thread controller, skipped if the button was disposed in between. A
 * click logs an analytics event, marks the feature as seen and asks the view to show the radar.
 */
package yo.lib.mp.gl.view.screen

import rs.core.App
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.service.Analytics
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.pixi.TextureBitmap
import yo.core.AppBuild
import yo.core.location.LocationInfos
import yo.core.options.GeneralOptions
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.model.radar.YoRadar
import yo.lib.mp.model.YoModel

class RadarButton(private val view: GlScreenView) : ButtonWidget() {
  private var radarVisible = false

  private val mapIcon: TextureBitmap
  private val radarIcon: TextureBitmap
  private val onRefreshAction: () -> Unit
  private val listener: ObjectEventListener<DeltaEvent>

  private var buttonName = "round-button"

  init {
    var app = YoStage.instance
    mapIcon = app.textStyle.createBitmap("ic_map_white_24dp")
    radarIcon = app.textStyle.createBitmap("ic_radar_white_24dp")
    isInteractive = true
    handlesMotion = true
    // Visibility is also bound to the screen's hudReadConflict, on top of the isVisible flag set
    // in updateVisibility.
    setVisibilityBinding(view.screen.hudReadConflict)
    icon = mapIcon

    onRefreshAction = {
      refreshIcon()
    }

    listener = object : ObjectEventListener<DeltaEvent> {
      override fun onEvent(value: DeltaEvent) {
        updateIcon()
      }
    }
  }

  override fun doStageAdded() {
    super.doStageAdded()
    App.getMainThreadController().postTask { subscribeAsync(this) }
  }

  override fun doStageRemoved() {
    super.doStageRemoved()
    App.getMainThreadController().postTask { unsubscribeAsync(this) }
  }

  override fun onClick() {
    App.getMainThreadController().postTask { onRadarClick(this) }
  }

  override var styleClass: String?
    get() = buttonName
    set(s) {
      // Null names are rejected with an exception, so the style class is never null.
      buttonName = checkNotNull(s)
    }

  private fun updateIcon() {
    App.getMainThreadController().start()
    val locationManager = YoModel.locationManager

    // A selected id that does not resolve throws, so every location change needs a resolvable
    // selection.
    val id = locationManager.resolveId(locationManager.selectedId)
      ?: throw IllegalStateException("Required value was null.")
    val info = LocationInfos.get(id)
    // Missing location info counts as no radar, which gives the map icon.
    val useRadarIcon = info?.let { YoRadar.isRadarAvailable(it) } ?: false

    threadController.postTask {
      if (isDisposed) return@postTask
      icon = if (useRadarIcon) radarIcon else mapIcon
    }
  }

  private fun updateVisibility() {
    App.getMainThreadController().start()
    val model = YoModel
    // Hidden in display modes 2 and 3, in builds without radar support, and unless both
    // remote-config flags are true.
    radarVisible = view.displayMode != 3 && view.displayMode != 2
            && AppBuild.isRadarSupported()
            && model.remoteConfig.getBoolean("foreca_radar_enabled")
            && model.remoteConfig.getBoolean("show_radar_button")
    threadController.postTask {
      if (isDisposed) return@postTask
      isVisible = radarVisible
    }

  }

  /**
   * A remote-config change refreshes both the visibility and the icon.
   */
  private fun refreshIcon() {
    updateVisibility()
    updateIcon()
  }


  companion object {

    private fun onRadarClick(o: RadarButton) {
      Analytics.sendEvent("radar_button_action", null)
      GeneralOptions.markFeatureSeen("radarButton")
      o.view.commands.showRadar()
    }

    private fun subscribeAsync(o: RadarButton) {
      // The subscribe step is posted, so the button may already be disposed when it runs, and then
      // nothing is registered.
      if (o.isDisposed) return
      val model = YoModel
      model.locationManager.onChange.addListener(o.listener)
      model.remoteConfig.onChange.add(o.onRefreshAction)
      o.updateIcon()
      o.updateVisibility()
    }

    private fun unsubscribeAsync(o: RadarButton) {
      val model = YoModel
      model.locationManager.onChange.removeListener(o.listener)
      model.remoteConfig.onChange.remove(o.onRefreshAction)
    }


  }
}
