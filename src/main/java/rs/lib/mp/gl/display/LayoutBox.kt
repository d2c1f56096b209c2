/*
 * A container that tracks two derived flags and defers its layout. active holds while the box is
 * visible, attached and on stage, and inside an active LayoutBox parent if it has one; validated
 * also needs isPlay and a validated LayoutBox parent. Stage, visibility and play changes recompute
 * these flags top-down through LayoutBox children. Size or clip changes call invalidate, which
 * queues the box in the stage's BoxManager. The manager later calls validate, which runs
 * applyLayout after each invalidation, but only when a width is set.
 */
package rs.lib.mp.gl.display

import rs.core.CoreConfig
import rs.core.Property
import rs.core.event.FunctionSignal
import rs.core.event.UnitSignal
import rs.core.severe
import rs.core.service.CrashReporter
import rs.lib.mp.math.MathUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Renderable

/**
 * Extension of the DisplayObjectContainer adding validation functionality.
 */
open class LayoutBox : DisplayObjectContainer(), Renderable {
    @JvmField
    var sizeChanged = FunctionSignal<Any?>()
    @JvmField
    var playChanged = UnitSignal()

    /**
     * Set by setSize and cleared in applyLayout only when the box is active, so onValidate can
     * tell whether the size changed since the last layout.
     */
    protected var sizeDirty: Boolean = false
    private var validated: Boolean = false
    var clipEnabled = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    private var active: Boolean = false

    val validationEvent by lazy { createValidationEvent() }
    /**
     * While true, validate returns without laying out; invalidate clears it, and validate sets it
     * back before calling applyLayout.
     */
    private var layoutPending = true

    /**
     * Invalidate when the box becomes active.
     */
    protected var revalidateOnShow = true
    private val ownClipRect by lazy { createClipRect() }
    /**
     * width
     */
    private var w = Float.NaN
    /**
     * height
     */
    private var h = Float.NaN

    val widthProperty = object : Property() {
        override fun readValue(): Float {
            return getWidth()
        }

        override fun writeValue(value: Any?) {
            // The written value must be a Number; it is converted to Float and goes through
            // setSize.
            setWidth((value as Number).toFloat())
        }
    }

    val heightProperty = object : Property() {
        override fun readValue(): Float {
            return getHeight()
        }

        override fun writeValue(value: Any?) {
            setHeight((value as Number).toFloat())
        }
    }

    private var playing = true


    private fun validateChildrenLayout() {
        var n = children.size
        for (i in 0..n - 1) {
            // Non-LayoutBox children are skipped, so propagation only passes through LayoutBox
            // descendants.
            val layoutBox = getChildAt(i) as? LayoutBox ?: continue
            if (layoutBox.isDisposed) return
            layoutBox.updateValidated()
        }
    }

    private fun validateChildrenOnStage() {
        var n = children.size
        for (i in 0..n - 1) {
            val layoutBox = getChildAt(i) as? LayoutBox ?: continue
            if (layoutBox.isDisposed) return
            layoutBox.updateOnStage()
        }
    }

    /**
     * Recomputes validated from the box's own active state, playing and the parent's validated
     * flag; only a change notifies and recurses, so unchanged subtrees are not walked.
     */
    private fun updateValidated() {
        var value = isActive() && playing
        val parent = this.parent as? LayoutBox
        if (parent != null) {
            value = value && parent.validated
        }
        if (validated == value) return
        setValidated(value)

        validateChildrenLayout()
    }

    /**
     * The box must be visible, attached and on stage, and under a LayoutBox parent that parent
     * must be active.
     */
    private fun updateOnStage() {
        var value = isVisible && parent != null && isOnStage
        if (parent is LayoutBox) {
            value = value && (parent as LayoutBox).isActive()
        }
        if (isActive() == value) return
        // setActive runs before the children are updated, so each child reads this box's new state
        // through isActive.
        setActive(value)

        validateChildrenOnStage()

        updateValidated()
    }

    private fun createValidationEvent(): FunctionSignal<Any?> {
        return FunctionSignal()
    }

    private fun createClipRect(): Rect2 {
        return Rect2()
    }

    /**
     * Only a real change fires onValidatedChanged.
     */
    protected final fun setValidated(value: Boolean) {
        if (validated == value) return
        validated = value

        onValidatedChanged(value)
    }

    /**
     * By overriding the method you may define your own logic when component is shown/hidden on the screen
     * @param value true is shown/false - hidden
     */
    protected open fun onValidatedChanged(value: Boolean) {
    }

    protected open fun setActive(value: Boolean) {
        if (active == value) return
        active = value

        onActiveChanged(value)

        // Becoming active with revalidateOnShow queues a layout; invalidate itself returns early
        // when the box is off stage.
        if (active) {
            if (revalidateOnShow) {
                invalidate()
            }
        }
    }

    protected open fun onActiveChanged(value: Boolean) {

    }

    open fun isActive(): Boolean {
        return active
    }

    /**
     * Called by BoxManager; the off-stage check comes before the thread assertion.
     */
    fun validate() {
        if (!isOnStage) return

        threadController.assertThread()
        if (layoutPending || isDisposed) return

        // if width is not defined, skip validation
        layoutPending = true
        if (!w.isNaN()) {
            applyLayout()
        }
    }


    /**
     * Called when the active component is validated.
     * Should be overriden by the component if needed
     */
    protected open fun onValidate() {

    }

    protected open fun applyLayout() {
        // onValidate, the sizeDirty reset and validationEvent happen only for active boxes, while
        // the clip rect is updated either way.
        if (isActive()) {
            onValidate()
            sizeDirty = false
            validationEvent.fire(null)
        }
        if (clipEnabled) {
            // The clip rect spans the box's own width and height from its origin.
            ownClipRect.setTo(0f, 0f, getWidth(), getHeight())
            clipRect = ownClipRect
            // The same rect object comes back with a new size, so the setter sees no change.
            invalidateWorldClipRect()
        }
    }


    /**
     * Disposal marks the box inactive, which fires onActiveChanged(false).
     */
    override fun doDispose() {
        setActive(false)
    }

    override fun doStageAdded() {
        // updateOnStage may already call updateValidated; the second call returns early when
        // nothing changed.
        updateOnStage()
        updateValidated()
    }

    override fun doStageRemoved() {
        updateOnStage()
        updateValidated()
    }

    override fun getHeight(): Float {
        return h
    }

    override fun setHeight(height: Float) {
        setSize(w, height)
    }

    override fun getWidth(): Float {
        return w
    }

    override fun setWidth(width: Float) {
        setSize(width, h)
    }


    override fun setSize(w1: Float, h1: Float) {
        // Equal sizes, as judged by MathUtil.isEqual, return before any work, so sizeChanged fires
        // only on an actual change.
        if (MathUtil.isEqual(w, w1) && MathUtil.isEqual(h, h1)) return

        if (CoreConfig.isDebug) {
            if (h1 < 0f)
                CrashReporter.recordException(IllegalStateException("height is less than zero"))
        }
        sizeDirty = true
        w = w1
        h = h1
        // A hit rect is created only for interactive boxes that have none; an existing hit rect is
        // resized to the new size.
        if (isInteractive && hitRect == null) {
            hitRect = Rect2(0f, 0f, w1, h1)
        }
        hitRect?.width = w1
        hitRect?.height = h1
        // An inactive box only stores the new size; its layout is queued when it becomes active,
        // if revalidateOnShow is set.
        if (isActive()) {
            invalidate()
        }
        sizeChanged.fire(null)
    }


    fun validateNow() {
        validate()
    }

    fun invalidate() {
        // The flag is cleared even off stage, so the layout still runs the next time validate is
        // called on stage.
        layoutPending = false
        if (!isOnStage) return
        requireStage().boxManager.scheduleValidation(this)
    }

    var isPlay: Boolean
        get() = playing
        set(value) {
            if (playing == value) return

            playing = value
            // playChanged fires before validated is recomputed.
            playChanged.fire()
            updateValidated()
        }

    protected fun isValidated(): Boolean {
        return validated
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
        // Only a real change is applied; updateOnStage then propagates the new active state to the
        // children.
        if (isVisible == value) return
        super.isVisible = value
        updateOnStage()
    }

    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        // A NaN width or height rejects the whole call, including x and y, and logs it.
        if (width.isNaN()) {
            severe("width is NaN, skipped")
            return;
        }
        if (height.isNaN()) {
            severe("height is NaN, skipped")
            return;
        }
        // When all four values are equal the call does nothing; otherwise the position is set
        // directly and the size goes through setSize, which may invalidate.
        if (MathUtil.isEqual(this.x, x) && MathUtil.isEqual(this.y, y) && MathUtil.isEqual(w, width) && MathUtil.isEqual(h, height)) return
        this.x = x
        this.y = y
        setSize(width, height)
    }

    fun setBoundsRect(b: Rect2) {
        setBounds(b.x, b.y, b.width, b.height)
    }

    //------------------
    // Clip functionality

}
