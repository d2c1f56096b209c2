/*
 * Shows a title with Select and Cancel buttons while screen.previewModel.pendingRefresh is true,
 * and rechecks this on stage add, on each nest switch, and after either button finishes. Select
 * stores the shown landscape id for the current location on App.threadHost, then clears the flag
 * on the screen's thread. Cancel looks up the location's stored landscape on App.threadHost and
 * loads it back into the window on the panel's thread. Each posted step returns early if the panel
 * has been disposed.
 */
package yo.lib.mp.gl.ui

import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.LayoutAlgorithm
import rs.lib.mp.ui.layout.VerticalLayout
import yo.core.location.LocationInfos
import yo.lib.mp.gl.landscape.core.LandscapeChangeEvent
import yo.lib.mp.gl.view.screen.LandscapeScreen
import yo.lib.mp.model.YoModel

class LandscapePreviewPanel(private val screen: LandscapeScreen) : LayoutBox(createLayout(screen)) {
    private val selectListener: ObjectEventListener<ButtonWidget>
    private val cancelListener: ObjectEventListener<ButtonWidget>

    private val landscapeListener: (LandscapeChangeEvent) -> Unit

    init {
        selectListener = object : ObjectEventListener<ButtonWidget> {
            override fun onEvent(value: ButtonWidget) {
                // The landscape and location ids are read on the click's thread before any work is
                // posted, so later steps use the values from the moment of the click.
                val landscapeId = screen.landscape.requireInfo().id
                val locationSelector = screen.yoWindow.sceneModel.location
                val locationId = checkNotNull(locationSelector.getCurrentLocationId())

                App.threadHost.postTask {
                    if (isDisposed) {
                        return@postTask
                    }
                    val locationManager = locationSelector.getLocationManager()
                    val info = LocationInfos.get(checkNotNull(locationManager.resolveId(locationId)))
                    // The location info is written and committed only when the stored id differs
                    // from the shown one; if the shown landscape is already assigned, only the
                    // flag is cleared.
                    if (YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId) != landscapeId) {
                        info.landscapeId = landscapeId
                        info.apply()
                        // Marks the locations changed; commit announces them and asks for the save.
                        locationManager.invalidate()
                        locationManager.commit()
                    }
                    // The flag is cleared and visibility updated back on the screen's thread
                    // controller.
                    screen.threadController.postTask {
                        if (isDisposed) {
                            return@postTask
                        }
                        screen.previewModel.pendingRefresh = false
                        updateVisibility()
                    }
                }
            }
        }

        cancelListener = object : ObjectEventListener<ButtonWidget> {
            override fun onEvent(value: ButtonWidget) {
                val window = screen.yoWindow
                val locationId = checkNotNull(window.sceneModel.location.getCurrentLocationId())
                App.threadHost.postTask {
                    if (isDisposed) {
                        return@postTask
                    }
                    val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
                    // Cancel returns to the panel's own thread controller, not the screen's,
                    // before loading the landscape and clearing the flag.
                    threadController.postTask {
                        if (isDisposed) {
                            return@postTask
                        }
                        window.loadLandscape(landscapeId, false)
                        screen.previewModel.pendingRefresh = false
                        updateVisibility()
                    }
                }
            }
        }

        landscapeListener = { _: LandscapeChangeEvent ->
            this.updateVisibility()
        }

        val title = ButtonWidget().apply {
            isInteractive = false
            init()
            setLabelText(LocalizedStrings.translate("Landscape") + " - " + LocalizedStrings.translate("Preview"))
            validate()
        }
        addChild(title)
        val densityFactor = screen.requireStage().ui.scale

        val buttonsBox = LayoutBox(HorizontalLayout().apply {
            gap = 20 * densityFactor
            verticalAlign = 2
        })
        addChild(buttonsBox)

        val select = ButtonWidget().apply {
            init()
            setLabelText(LocalizedStrings.translate("Select"))
        }
        buttonsBox.addChild(select)
        select.clickEvent.add(selectListener)

        val cancel = ButtonWidget().apply {
            init()
            setLabelText(LocalizedStrings.translate("Cancel"))
        }
        buttonsBox.addChild(cancel)
        cancel.clickEvent.add(cancelListener)

        buttonsBox.validate()

        // Registered in init and removed only in doDispose, so visibility keeps tracking switches
        // while the panel is off stage.
        screen.landscapeNest.switchEvent.add(landscapeListener)
    }

    override fun doDispose() {
        screen.landscapeNest.switchEvent.remove(landscapeListener)
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateVisibility()
    }

    /**
     * Visibility depends only on pendingRefresh, and the layout is redone at once.
     */
    private fun updateVisibility() {
        isVisible = screen.previewModel.pendingRefresh
        invalidateLayout()
        validate()
    }

    companion object {
        private fun createLayout(screen: LandscapeScreen): LayoutAlgorithm {
            val densityFactor = screen.requireStage().ui.scale
            val verticalLayout = VerticalLayout().apply {
                gap = 20 * densityFactor
                horizontalAlign = 5
            }
            return verticalLayout
        }
    }
}
