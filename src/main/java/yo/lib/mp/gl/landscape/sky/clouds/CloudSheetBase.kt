/*
 * Base for cloud sheets that defer their rebuilds: colour changes clear the valid flag and
 * schedule one deferred call to the subclass's doValidate. The cover gradient lives here and
 * subclasses read it while validating. Because it is lateinit, it must be supplied through
 * setCoverGradient before the first validation reads it.
 */
package yo.lib.mp.gl.landscape.sky.clouds

import kotlin.math.min
import rs.core.thread.ScheduledAction
import rs.lib.mp.color.Color2
import rs.lib.mp.color.gradient.GradientStop
import rs.lib.mp.pixi.GlDisplayObject

abstract class CloudSheetBase : GlDisplayObject() {
    var isPlay: Boolean = false
    private var valid: Boolean = true
    private lateinit var _coverGradient: ArrayList<GradientStop>
    /**
     * requestValidate schedules this action instead of validating at once, so several changes in a
     * row lead to later doValidate runs rather than immediate rebuilds.
     */
    private var validator: ScheduledAction = ScheduledAction({ doValidate() }, "DoubleBitmapCloudSheet")

    protected fun isValid(): Boolean {
        return valid
    }

    protected override fun doDispose() {
        // Cancelling and resetting first stops a pending validation from running against a
        // disposed object.
        validator.cancel()
        validator.reset()
        super.doDispose()
    }

    protected fun getCoverGradientList(): ArrayList<GradientStop> {
        return _coverGradient
    }

    protected fun requestValidate() {
        validator.schedule()
    }

    fun invalidateColors() {
        valid = false
        requestValidate()
    }

    /**
     * Builds a two-stop ramp from transparent white at position 128 to opaque white at 255; min
     * keeps the end alpha at 1. The result is only returned, so callers must pass it to
     * setCoverGradient.
     */
    fun createCoverGradient(): ArrayList<GradientStop> {
        val start = Color2(0xffffff, 0f)
        val finish = Color2(0xffffff, 1f)
        val result = ArrayList<GradientStop>()
        result.add(GradientStop(start.color, 128f, start.alpha))
        result.add(GradientStop(finish.color, 255f, min(1f, finish.alpha)))
        return result
    }

    protected fun setValid(value: Boolean) {
        valid = value
    }

    protected fun setGradientList(list: ArrayList<GradientStop>) {
        this._coverGradient = list
    }

    protected abstract fun doValidate()

    abstract fun setLayerOffset(layerIndex: Int, speedX: Float, speedY: Float)

    abstract fun setColorAlpha(argb: Int, alpha: Float)

    fun setColor2(argb: Int) {
        setColorAlpha(argb, 1f)
    }

    abstract fun setCoverColorAlpha(argb: Int, alpha: Float)

    fun setCoverColor(argb: Int) {
        setCoverColorAlpha(argb, 1f)
    }

    fun getCoverGradient(): ArrayList<GradientStop> {
        return getCoverGradientList()
    }

    /**
     * Replaces the cover gradient; the colors are rebuilt on the next validation.
     */
    fun setCoverGradient(value: ArrayList<GradientStop>) {
        setGradientList(value)
        // Unlike invalidateColors, this schedules nothing, so the new gradient shows only after
        // something else requests validation.
        valid = false
    }

    abstract fun setViewSize(width: Int, height: Int)

}
