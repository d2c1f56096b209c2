/*
 * Stacks a preview panel, a temperature indicator, a weather state panel and a visibility slider
 * in one "info-flow" container, in that order from the top. A visibility or size change in any
 * item leads to relayout, which marks the container dirty, invalidates the screen and recomputes
 * whether the container shows. The screen calls layoutItems to place each visible item and set the
 * container height. Weather panel requests are handled only in regular mode, posted to the main
 * thread to open settings or show an error dialog.
 */
package yo.lib.mp.gl.view.screen

import rs.core.App
import rs.core.CoreConfig
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.ui.LayoutBox
import yo.core.options.GeneralOptions
import yo.lib.mp.gl.ui.LandscapePreviewPanel
import yo.lib.mp.gl.ui.TemperatureIndicator
import yo.lib.mp.gl.ui.VisibilitySlider
import yo.lib.mp.gl.ui.weather.WeatherStatePanel

/**
 * Info items stacked in the "info-flow" container of the screen.
 */
class InfoFlowController(
    private val screen: LandscapeScreen
) {
    /**
     * Order matters: layoutItems places the items top to bottom in this list's order.
     */
    private var items = ArrayList<UiControl>()
    private var forecastView = WeatherStatePanel(screen.view.momentWindow.momentModel)

    /**
     * Both branches open settings; an event value other than "currentSettings" is also reported to
     * the crash reporter first.
     */
    private val settingsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            App.mainThread.postTask {
                val commands = screen.view.commands
                if ("currentSettings" == value) {
                    commands.openSettings()
                } else {
                    CrashReporter.recordException(IllegalStateException("Unexpected event id"))
                    commands.openSettings()
                }
            }
        }
    }

    private val errorListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The panel must hold an error when it asks for dismissal; a null weatherError throws
            // IllegalStateException here, before anything is posted.
            val e = forecastView.weatherError ?: error("Required value was null.")
            App.mainThread.postTask {
                // The dialog text falls back from details to message to an empty string.
                val message = e.details ?: e.message ?: ""
                screen.view.window.nativeUi.showDialog(LocalizedStrings.get("Error"), message)
            }
        }
    }

    private val childVisibilityListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            relayout()
        }
    }
    private val childLayoutListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            relayout()
        }
    }
    /**
     * A change in HUD visibility only refreshes the weather panel; the container layout is left
     * alone.
     */
    private val hudVisibilityListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            forecastView.updateView()
        }
    }
    private val stageResizeListener: (Any?) -> Unit = { _ ->
        updateVisibility()
    }

    var container: UiControl
        private set
    private var temperatureIndicator: TemperatureIndicator
    private var infoBar: VisibilitySlider

    init {
        val container = UiControl()
        container.name = "info-flow"
        this.container = container

        items.add(LandscapePreviewPanel(screen))

        temperatureIndicator = TemperatureIndicator(screen.view.momentWindow.momentModel)
        items.add(temperatureIndicator)

        items.add(forecastView)
        forecastView.paddingBottom = screen.bottomPadding
        val isInteractive = screen.isRegularMode()
        forecastView.setInteractionEnabled(isInteractive)
        // The request listeners are added only when the panel is interactive, so outside regular
        // mode its requests go unanswered.
        if (isInteractive) {
            forecastView.settingsRequest.addListener(settingsListener)
            forecastView.dismissRequest.addListener(errorListener)
        }

        val infoBar = VisibilitySlider(screen)
        this.infoBar = infoBar
        items.add(infoBar)

        // Each item gets both listeners, so any item showing, hiding or resizing triggers
        // relayout.
        for (i in 0..<items.size) {
            val item = items.get(i)
            item.visibilityChanged.addListener(childVisibilityListener)
            item.sizeChanged.addListener(childLayoutListener)
            container.addChild(item)
        }

        screen.hud.state.visibilityChangeEvent.add(hudVisibilityListener)
        screen.view.stage.sizeChangedEvent.add(stageResizeListener)

        // Sets the initial visibility, since no listener has fired yet.
        updateVisibility()
    }

    fun relayout() {
        container.markDirty()
        screen.invalidate()
        updateVisibility()
    }

    private fun updateVisibility() {
        // Shown only after the tutorial is complete (or on a TV), with landscapeCount
        // 0 and the screen not blocked.
        container.isVisible = (DeviceInfo.isTv() || GeneralOptions.tutorial_complete) && screen.getLayoutMode() == 0 && screen.isUiEnabled()
    }

    fun dispose() {
        // forecastView is also in items, so it is disposed here along with the rest.
        for (item in items) {
            item.visibilityChanged.removeListener(childVisibilityListener)
            item.sizeChanged.removeListener(childLayoutListener)
            item.dispose()
        }
        items.clear()
        forecastView.settingsRequest.removeListener(settingsListener)
        forecastView.dismissRequest.removeListener(errorListener)
        screen.view.stage.sizeChangedEvent.remove(stageResizeListener)
        screen.hud.state.visibilityChangeEvent.remove(hudVisibilityListener)
    }

    fun layoutItems(
        persistentButtonsHeight: Float
    ) {
        // Throws if the screen has no stage; layout must run only while the screen is attached.
        val stage: PixiStage = screen.stage!!
        val scale = stage.ui.scale
        val spacing = 4 * scale
        val margin = 16 * scale
        val viewWidth = screen.width
        val bottomBar = screen.bottomContainer
        var y = persistentButtonsHeight
        var contentHeight = 0f
        var isInfoBarLeft = true
        for (item in items) {
            // Hidden items take no space: they neither move nor add to contentHeight.
            if (!item.isVisible) {
                continue
            }
            val isInfoBar = item === infoBar && infoBar.isVisible
            var x = viewWidth / 2 - item.width / 2
            if (DeviceInfo.isReleaseMode) {
                if (isInfoBar) {
                    // In release mode the slider spans the width minus four margins; at scale 2
                    // and width 1000 that is 1000 - 128 = 872, starting at x 64.
                    infoBar.width = viewWidth - margin * 4
                    x = margin * 2
                }
                if (isInfoBarLeft) {
                    isInfoBarLeft = false
                }
            } else {
                val leftButton: UiControl = screen.leftContainer
                // leftSpace is the width from the left container's x to the right edge.
                var leftSpace = viewWidth - leftButton.x
                val timeIndicatorSkin = screen.timeIndicatorController.view
                val midStart = timeIndicatorSkin.x + timeIndicatorSkin.width
                val margins = margin * 2
                // Not enough room beside the time indicator: move below the bar, then below the button
                if (viewWidth - (midStart + leftSpace + margins) < item.width) {
                    val bottomBarEnd = bottomBar.x + bottomBar.width
                    y = bottomBar.y
                    if (viewWidth - (bottomBarEnd + leftSpace + margins) < item.width) {
                        y = bottomBar.y + bottomBar.height + spacing
                        if (viewWidth - (leftSpace + 0f + margins) < item.width) {
                            y = leftButton.y + leftButton.height + spacing
                            leftSpace = 0f
                        }
                    }
                }
                // Centres the item in the gap after the time indicator; with the numbers above x =
                // 300 + 16 + 568 / 2 - 100 = 500.
                x = midStart + margin + (viewWidth - (midStart + leftSpace + margins)) / 2 - item.width / 2
                // Keeps the right edge a margin short of the left container, then clamps x to
                // zero.
                if (x + item.width > leftButton.x - margin) {
                    x = leftButton.x - margin - item.width
                }
                if (x < 0f) {
                    x = 0f
                }
                if (isInfoBar) {
                    // The slider starts at a fixed 200 scaled units and stretches to two margins
                    // short of the left container.
                    x = 200 * scale
                    item.width = leftButton.x - x - margins
                }
            }
            // Positions are truncated to whole pixels.
            item.x = x.toInt().toFloat()
            item.y = y.toInt().toFloat()
            contentHeight += item.height + spacing
            // The next y restarts from persistentButtonsHeight plus the stacked heights, so a y
            // moved below the bar or button applies to that item alone.
            y = persistentButtonsHeight + contentHeight
        }
        // Includes the spacing after the last item; items 40 and 60 high with spacing 4 give 108.
        container.height = contentHeight
    }

    fun onStageSizeChanged() {
        updateVisibility()
    }
}
