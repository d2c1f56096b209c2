/*
 * Wraps a TimeLabel for a Moment in a control whose width follows the UI scale and the 12/24-hour
 * format, computed when the control is added to the stage. In debug config it also recomputes the
 * width when time formats change, posting the work through threadController. Setting customView
 * replaces the default view.
 */
package yo.lib.mp.gl.ui

import kotlin.math.ceil
import rs.core.CoreConfig
import rs.core.system.DeviceInfo
import rs.core.time.Moment
import rs.core.time.TimeFormats
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.ui.ContentControl

class TimeIndicator(moment: Moment) : ContentControl(TimeLabel(moment)) {
    private var useCache = false

    var customView: DisplayObjectContainer? = null
        set (value) {
            if (field == value) return
            field = value
            // The custom view is used exactly when one is set.
            useCache = value != null
            invalidateLayout()
        }

    init {
        name = "timeIndicator"
        handlesMotion = true
    }

    override fun getView(): DisplayObject? {
        val defaultView = getDefaultView()
        return if (useCache) customView else defaultView
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (CoreConfig.debug) {
            TimeFormats.changeEvent.subscribe(tickCallback)
        }

        updateLabelSize()
    }

    private val tickCallback: () -> Unit = {
        threadController.postTask { updateLabelSize() }
    }

    override fun doStageRemoved() {
        if (CoreConfig.debug) {
            TimeFormats.changeEvent.once(tickCallback)
        }
        super.doStageRemoved()
    }

    override val styleClass = "TimeIndicator"

    /**
     * At scale 2 with 12-hour time the width is 200 + 40 = 240 before widening; outside release it
     * becomes 312, or 360 on a TV.
     */
    private fun updateLabelSize() {
        val scale = requireStage().ui.scale
        var minWidth = 100f * scale
        val timeFormats = TimeFormats.current
        if (!timeFormats.isTwentyFourHour()) {
            minWidth += 20f * scale
        }
        var width = minWidth
        if (!DeviceInfo.isReleaseMode) {
            // Outside release the width is widened further. With scale 2 and 12-hour time it is
            // 240, or 360 on a TV.
            width *= if (!DeviceInfo.isTv()) 1.3f else 1.5f
        }
        width = ceil(width)
        // Only the width is computed here; NaN is passed as the height.
        setSize(width, Float.NaN)
    }

    fun getTimeLabel(): TimeLabel {
        // The cast holds because the content view is the TimeLabel built in the constructor.
        return getContentView() as TimeLabel
    }

    companion object
}
