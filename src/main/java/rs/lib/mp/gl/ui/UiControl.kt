/*
 * Base for display controls that defer layout. Size, child, focus and enable changes call
 * requestRedraw, which queues a staged control with its ui, and validate later runs doLayout once.
 * Sizes go through applySize, where an explicit value beats the min/max clamp. While focused, the
 * control listens for keys on stage.layoutEvent; while interactive and staged, it listens to its
 * own motion signal. The first stage add runs init, which applies the ControlStyle initializer and
 * then doInit.
 */
package rs.lib.mp.gl.ui

import kotlin.math.max
import kotlin.math.min
import rs.core.Property
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.locale.LocalizedStrings
import rs.core.severe
import rs.lib.mp.animator.Animator
import rs.lib.mp.animator.Animator.AnimatorListener
import rs.lib.mp.animator.Easings
import rs.lib.mp.animator.PropertyAnimator
import rs.lib.mp.gl.display.animator.AnimatorFactory
import rs.lib.mp.math.MathUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.Renderable
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.TouchEvent

/**
 * Base UI control: size constraints, focus and key handling, motion handling,
 * alpha animation and style initialization.
 */
open class UiControl : DisplayObjectContainer(), Renderable {

    /** has unapplied layout properties */
    @JvmField protected var layoutInvalid: Boolean = false

    /** has unapplied render properties */
    @JvmField protected var renderInvalid: Boolean = false

    /**
     * Applied to FocusManager.setFocusable on stage add and remove, and at once when it changes
     * while the control is staged.
     */
    private var focusRequested = false

    /**
     * Records whether onKey is subscribed to stage.layoutEvent (the stage's key signal), so it is
     * added and removed once each; doStageRemoved reads it to unsubscribe.
     */
    private var stageListenersAttached = false


    /**
     * Unlike invalidateLayout this sets renderInvalid; validate clears both flags after doLayout.
     */
    fun markDirty() {
        renderInvalid = true
        requestRedraw()
    }

    private fun onKey(e: KeyEvent2) {
        val keyCode: Int = e.keyCode
        var isSelectKey = false
        // A select key is a down (action 0) of one of the listed key codes; every other key goes
        // to onOtherKey.
        isSelectKey = if (e.action == 0) {
            keyCode == 23
                    || keyCode == 66
                    || keyCode == 96
                    || keyCode == 107
        } else {
            false
        }
        if (isSelectKey) {
            onSelectKey(e)
        } else {
            onOtherKey(e)
        }
    }

    /**
     * The event is consumed exactly when isMotionHandled returns true; a null event fails
     * checkNotNull.
     */
    private fun onMotion(e: TouchEvent?) {
        checkNotNull(e)
        val handled = isMotionHandled(e)
        e.consumed = handled
    }

    /**
     * Adds or removes onKey only when isFocused differs from stageListenersAttached, so repeated
     * calls never subscribe twice. Without a stage nothing happens, and doStageAdded calls this
     * again.
     */
    private fun updateStageListeners() {
        val stage = stage ?: return
        val needed = isFocused
        if (stageListenersAttached == needed) return
        stageListenersAttached = needed
        if (needed) {
            stage.layoutEvent.add(::onKey)
        } else {
            stage.layoutEvent.remove(::onKey)
        }
    }

    /**
     * The signal's own subscription state is the guard, so onMotion is added at most once.
     */
    private fun updateMotionListeners() {
        val needed = isInteractive && stage != null
        val active = onMotion.isSubscribed(::onMotion)
        if (active == needed) return
        if (needed) {
            onMotion.add(::onMotion)
        } else {
            onMotion.remove(::onMotion)
        }
    }

    /**
     * Override to decide per event; the returned value becomes the event's consumed flag.
     */
    protected open fun isMotionHandled(e: TouchEvent): Boolean {
        return handlesMotion
    }

    /**
     * Request for relaying out the control
     */
    open fun invalidateLayout() {
        layoutInvalid = true
        requestRedraw()
    }

    /**
     * True when the FocusManager's focus is this control or a descendant of it, whereas isFocused
     * is only this control's own flag. Needs a stage; checkNotNull throws when the control is
     * detached.
     */
    val hasFocus: Boolean
        get() {
            val stage = checkNotNull(stage)
            val focusManager = stage.ui.focusManager as FocusManager
            val focus = focusManager.focus
            return DisplayUtils.isSameOrAncestor(this, focus)
        }

    private var focused = false

    /**
     * When the control is staged, setting false sets the manager's focus to null, whatever control
     * held it. When detached, only the flag changes. Either way layout is invalidated and the key
     * subscription is brought in line.
     */
    open var isFocused: Boolean
        get() = focused
        set(focused) {
            if (this.focused == focused) {
                return
            }
            this.focused = focused
            var stage = stage
            if (stage != null) {
                val focusManager = stage.ui.focusManager as FocusManager
                if (focused) {
                    focusManager.focus = this
                } else {
                    focusManager.focus = null
                }
            }
            invalidateLayout()
            updateStageListeners()
        }

    var isInitialized = false
        private set
    /**
     * Key into the ControlStyle initializers; null means init applies no initializer.
     */
    open val styleClass: String? = null
    /**
     * Mirrors the hit area in hitTest, but only while LocalizedStrings.isRightToLeft is also true.
     */
    @JvmField
    var rtl = false

    /**
     * Default answer of isMotionHandled.
     */
    var handlesMotion = false

    @JvmField
    var currentWidth = 0f


    @JvmField
    protected var currentHeight = 0f

    /**
     * NaN means no explicit width, so applySize clamps between minWidth and maxWidth instead.
     */
    @JvmField
    var explicitWidth = Float.NaN

    @JvmField
    protected var explicitHeight = Float.NaN

    /**
     * A change only queues a redraw; the new bound takes effect the next time applySize runs.
     */
    var maxWidth = 2.14748365E9f
        set(value) {
            if (field == value) return
            field = value
            requestRedraw()
        }

    protected open val maxHeight: Float = 2.14748365E9f

    var minWidth = 0f
        set(value) {
            if (field == value) return
            field = value
            requestRedraw()
        }

    var minHeight = 0f
        set(value) {
            if (field == value) return
            field = value
            requestRedraw()
        }

    @JvmField
    var contentWidth = 0f

    @JvmField
    var contentHeight = 0f

    /**
     * Moves the left edge of the hit area right in hitTest; it is unused in the mirrored case.
     */
    private var hitOffset = 0f

    /**
     * Pulls in the far edge of the hit area; in the mirrored case it pulls in both edges.
     */
    private var hitPadding = 0f

    /**
     * Also copied into an existing alpha tween so that the next fade uses it.
     */
    var animationDuration = 500L
        set(value) {
            if (field == value) return
            field = value
            val tween = alphaTween
            tween?.duration = value
        }

    override fun getWidth(): Float = currentWidth

    /**
     * The width becomes explicit, so applySize uses it as given and ignores minWidth and maxWidth.
     */
    override fun setWidth(value: Float) {
            if (MathUtil.isEqual(explicitWidth, value)) return
            explicitWidth = value
            applySize(value, currentHeight, true)
    }

    /**
     * Exposes width as a Property; a written Number goes through setWidth and so becomes explicit.
     */
    private val widthProperty: Property = object : Property() {
        override fun writeValue(value: Any) {
            val castValue = value
            applyWidth((castValue as Number).toFloat())
        }

        private fun applyWidth(value: Float) {
            width = value
        }

        override fun readValue(): Float {
            return width
        }
    }

    override fun getHeight(): Float = currentHeight

    override fun setHeight(value: Float) {
            if (MathUtil.isEqual(explicitHeight, value)) return
            explicitHeight = value
            applySize(currentWidth, value, true)
    }

    /**
     * Same as widthProperty for height, going through setHeight.
     */
    private val heightProperty: Property = object : Property() {
        override fun writeValue(value: Any) {
            val castValue = value
            applyHeight((castValue as Number).toFloat())
        }

        private fun applyHeight(value: Float) {
            height = value
        }

        override fun readValue(): Float {
            return height
        }
    }

    /**
     * Construction must happen on the threadController thread, otherwise this throws.
     */
    init {
        if (!threadController.isCurrentThread) throw RuntimeException("RsControl was created on the main thread")
    }

    /**
     * Fired by the isVisible setter, only on a real change, reusing one event object.
     */
    @JvmField
    val visibilityChanged = FunctionSignal<ControlEvent>()

    /**
     * Fired by applySize on every size change, even when fireEvents is false.
     */
    @JvmField
    val sizeChanged = FunctionSignal<Event>()


    /**
     * Request for re-drawing the control
     */
    open fun requestRedraw() {
        // validated is cleared even when the control is detached, so validate still runs after a
        // later attach. Only a staged control is queued, and only then is the thread asserted.
        validated = false
        if (stage == null) return
        threadController.assertThread()
        checkNotNull(stage).ui.addInvalidControl(this)
    }

    /**
     * Created lazily once and reused for every sizeChanged fire.
     */
    private val sizeEvent: Event by lazy { ControlEvent(this) }

    private val visibilityEvent by lazy { ControlEvent(this) }

    /**
     * Runs the pending layout if the control was invalidated and is not disposed.
     */
    open fun validate()    {
        // validated is set before doLayout, so a requestRedraw made during layout clears it and
        // queues the control again, and doLayout then runs once more. The two flags are cleared
        // after layout regardless.
        threadController.assertThread()
        if (validated || isDisposed) return
        validated = true
        runLayout()
        layoutInvalid = false
        renderInvalid = false
    }

    fun validateNow() {
        validate()
    }

    /**
     * Unlike setWidth and setHeight there is no equality check; both dimensions become explicit on
     * every call.
     */
    override fun setSize(w: Float, h: Float) {
        explicitWidth = w
        explicitHeight = h
        applySize(w, h, true)
    }

    /**
     * Fired with null as the last step of init.
     */
    @JvmField
    val initializedEvent = FunctionSignal<Any?>()



    @JvmField
    var fillColor = 0xffffff

    /**
     * Last value passed to animateAlpha; it is compared with alpha to skip a fade that would not
     * move.
     */
    private var targetAlpha = 0f
    private var alphaTween: PropertyAnimator? = null

    /**
     * True when no layout is pending; a new control stays idle until requestRedraw clears it.
     */
    private var validated = true

    /** Hides the control when a fade-out finishes without being cancelled. */
    private val alphaAnimationListener: AnimatorListener = object : AnimatorListener {

        // Remembers a cancel so that the next end callback is ignored once.
        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
        }

        override fun onAnimationEnd(animation: Animator) {
            if (cancelled) {
                cancelled = false
                return
            }
            // Only a fade that ends at zero hides the control; a fade up leaves visibility alone.
            if (MathUtil.isEqual(alpha, 0f)) {
                isVisible = false
            }
        }

        private var cancelled = false
    }

    /**
     * Applies explicit size or the min/max constraints, returns true if the size has changed.
     */
    protected fun applySize(w: Float, h: Float, fireEvents: Boolean): Boolean {
        // Example with minWidth 10 and maxWidth 100 and no explicit width: w=150 gives 100 and w=5
        // gives 10. With explicitWidth 200 the width is 200 whatever w is.
        val newWidth = if (!explicitWidth.isNaN()) explicitWidth else min(maxWidth, max(minWidth, w))
        val newHeight = if (!explicitHeight.isNaN()) explicitHeight else min(maxHeight, max(minHeight, h))
        var layoutChanged = false
        if (currentWidth != newWidth) {
            currentWidth = newWidth
            layoutChanged = true
        }
        if (currentHeight != newHeight) {
            currentHeight = newHeight
            layoutChanged = true
        }
        if (layoutChanged) {
            // fireEvents only gates the redraw requests, which also set renderInvalid; sizeChanged
            // fires on every change.
            if (fireEvents) requestRedraw()
            if (fireEvents) markDirty()
            sizeChanged.fire(sizeEvent)
        }
        return layoutChanged
    }

    fun animateAlpha(value: Float) {
        val tween = alphaTween
        if (tween != null && tween.isRunning) {
            // A running fade is cancelled first, so a new call always takes over from the previous
            // target.
            tween.cancel()
        }
        if (targetAlpha != value) {
            targetAlpha = value
        }
        // If alpha already equals the target, the call ends here, after any running fade has been
        // cancelled.
        if (targetAlpha == alpha) return
        // Showing the control first lets a fade up from a hidden state be seen.
        if (!isVisible) {
            isVisible = true
        }
        // One tween is created and kept, with the listener attached once. If
        // AnimatorFactory.create returns null, no fade runs, alpha is left unchanged, and the next
        // call tries to create the tween again.
        if (alphaTween == null) {
            val ease = Easings.easeInOutSine()
            alphaTween = AnimatorFactory.create(this)?.apply {
                addListener(alphaAnimationListener)
                setInterpolator(ease)
                duration = animationDuration
            }
        }
        val activeTween = alphaTween
        if (activeTween != null) {
            activeTween.setFloatValues(value)
            activeTween.start()
        }
    }

    fun setHitPadding(value: Float) {
        hitPadding = value
    }

    fun setHitOffset(value: Float) {
        hitOffset = value
    }

    /**
     * Returns true if the object occupies the point (x,y).
     * @param x Position in the canvas coordinate space.
     * @param y Position in the canvas coordinate space.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        // The hit area is the larger of the control's size and its content size, centred. Example:
        // width 100 and contentWidth 140 give localX = min(0, 50 - 70) = -20 and w = 140, so x
        // must lie between -20 + hitOffset and 120 - hitPadding. A hit from super.hitTest is
        // accepted first.
        val width = width
        val height = height
        val localX = min(0f, 0 + width / 2f - contentWidth / 2f)
        val localY = min(0f, 0 + height / 2f - contentHeight / 2f)
        val w = max(width, contentWidth)
        val h = max(height, contentHeight)
        if (super.hitTest(x, y)) return true
        if (rtl && LocalizedStrings.isRightToLeft) {
            // Mirrored case: x must lie between localX - w + hitPadding and localX - hitPadding,
            // which is left of localX.
            return x < localX - hitPadding && x > localX - w + hitPadding && y > localY && y < localY + h
        }
        return x > hitOffset + localX && x < localX + w - hitPadding && y > localY && y < localY + h
    }

    /**
     * Called by onKey for a select-key down while focused; the default does nothing, as does
     * onOtherKey.
     */
    protected open fun onSelectKey(e: KeyEvent2) {}

    protected open fun onOtherKey(e: KeyEvent2) {}

    /**
     * Subclass layout hook, run from validate through runLayout.
     */
    protected open fun doLayout() {}

    protected fun runLayout() {
        doLayout()
    }

    /**
     * Adding or removing a child changes layout, so both invalidate it.
     */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        invalidateLayout()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidateLayout()
    }

    /**
     * The tween's listeners are removed before it is cancelled, so the alpha listener does not
     * react. validate skips disposed controls.
     */
    override fun doDispose() {
        val tween = alphaTween
        if (tween != null) {
            tween.removeAllListeners()
            tween.cancel()
            alphaTween = null
        }
        super.doDispose()
    }

    /**
     * Interactivity decides the motion subscription, so it is checked again here.
     */
    override fun doSetInteractive(value: Boolean) {
        super.doSetInteractive(value)
        updateMotionListeners()
    }

    protected open fun doInit() {}

    override fun doStageAdded() {
        // init runs on the first attach only. The redraw is then requested because changes made
        // while detached did not queue the control. Focusability and listeners are handled last
        // because they need the stage.
        if (!isInitialized) init()
        requestRedraw()
        if (focusRequested) {
            val stage = checkNotNull(stage)
            (stage.ui.focusManager as FocusManager).setFocusable(this, true)
        }
        updateStageListeners()
        updateMotionListeners()
    }

    override fun doStageRemoved() {
        // onKey is removed directly because the control may still be focused. Resetting the flag
        // lets a later attach subscribe again through updateStageListeners.
        val stage = checkNotNull(stage)
        if (stageListenersAttached) {
            stage.layoutEvent.remove(::onKey)
            stageListenersAttached = false
        }
        if (focusRequested) {
            (stage.ui.focusManager as FocusManager).setFocusable(this, false)
        }
        updateMotionListeners()
    }

    /**
     * While detached, only the flag changes; doStageAdded applies it later.
     */
    fun setFocusRequested(focusRequested: Boolean) {
        if (this.focusRequested == focusRequested) {
            return
        }
        this.focusRequested = focusRequested
        if (stage != null) {
            (checkNotNull(stage).ui.focusManager as FocusManager).setFocusable(this, focusRequested)
        }
    }

    /**
     * Runs once per control; a second call is logged with severe and ignored. The ControlStyle
     * comes from PixiStage.getCurrent(), not from this control's stage, and a missing stage or
     * style makes checkNotNull throw. isInitialized is set before doInit, so doInit already sees
     * the control as initialized.
     */
    fun init() {
        if (!threadController.isCurrentThread) throw RuntimeException("RsControl was created on the main thread")
        if (isInitialized) {
            severe("RsControl.init() control is already initialized(), skipped, control=$this")
            return
        }
        val stage = checkNotNull(PixiStage.getCurrent())
        val controlStyle = checkNotNull(stage.ui.getControlStyle())
        controlStyle.applyInitializer(this)
        isInitialized = true
        doInit()
        initializedEvent.fire(null)
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (isVisible == value) return
            super.isVisible = value
            visibilityChanged.fire(visibilityEvent)
        }

    /**
     * A change of the enabled state triggers a layout pass; setting the same value does nothing.
     */
    override var isWorldEnabled: Boolean
        get() = super.isWorldEnabled
        set(worldEnabled) {
            if (super.isWorldEnabled == worldEnabled) return
            super.isWorldEnabled = worldEnabled
            invalidateLayout()
        }

    /**
     * Every control opts in to hit testing; hitTest decides the outcome.
     */
    override fun wantHitTest(): Boolean {
        return true
    }

    companion object
}
