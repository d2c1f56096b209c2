/*
 * Shows the name of the selected location in a single text field and keeps it up to date. build
 * subscribes to the location manager's change event, and release unsubscribes. Each change posts a
 * task to the inspector's thread controller, and that task requests a redraw and reruns refresh.
 * refresh resolves the selected id and looks up its info.
 */
package yo.lib.mp.gl.ui.inspector.classic

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos

/**
 * Widget to show current location
 */
class LocationItem : InspectorItem() {
    /**
     * Lazy because creating the field reads inspector.fontStyle. The first access comes from
     * attach reading view, after attach has set the inspector.
     */
    private val text: TextField by lazy { createText() }

    private val locationListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val threadController = inspector.threadController
            threadController.postTask {
                inspector.requestRedraw()
                refresh()
            }
        }
    }

    private fun createText(): TextField {
        val result = TextFieldFactory.create(inspector.fontStyle)
        result.alignment = 0
        return result
    }

    private fun applyTextColors() {
        val inspector = inspector
        text.multColor = inspector.color2
        text.alpha = inspector.alpha2
    }

    override fun build() {
        val locationManager = inspector.momentModel.location.getLocationManager()
        locationManager.onChange.addListener(locationListener)
    }

    override fun release() {
        inspector.momentModel.location.getLocationManager().onChange.removeListener(locationListener)
    }

    override val view: DisplayObject
        get() = text

    override fun updateColors() {
        applyTextColors()
    }

    override fun refresh() {
        val locationManager = inspector.momentModel.location.getLocationManager()
        val locationId = locationManager.resolveId(locationManager.selectedId)
        val info: LocationInfo
        // A missing info throws rather than showing a blank label. A found info with a null name
        // gives an empty text.
        info = LocationInfos.find(locationId)
                ?: throw RuntimeException("info missing for locationId=$locationId")

        text.text = info.name ?: ""
        applyTextColors()

    }
}
