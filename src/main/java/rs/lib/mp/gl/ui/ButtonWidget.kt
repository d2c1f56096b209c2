/*
 * A button control that stacks a skin, an optional icon, an optional text label and an optional
 * content view, then sizes and places them in doLayout. Most setters only store a value, mark
 * skinDirty or iconDirty and call requestRedraw. The next doLayout then swaps the skin
 * (updateSkin), swaps the icon (applyIcon), sizes the button to its parts (resizeToContent) and
 * positions each child. Touch events from onMotion move state between NORMAL and PRESSED, and a
 * release over the button fires clickEvent. Icon and label colour and alpha come from stage.ui
 * under colorKey and alphaKey, and the ui onChange listener is held only while a key is set and
 * the button is on stage.
 */
package rs.lib.mp.gl.ui

import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory

open class ButtonWidget : UiControl {
    var defaultSkin: DisplayObject? = null
        set(value) {
            // An equal value returns early, so no redraw happens; a new skin is swapped in by
            // updateSkin at the next doLayout.
            if (field == value) return
            field = value
            skinDirty = true
            requestRedraw()
        }

    /**
     * Must be set before ensureLabel runs, which happens in doStageAdded when labelText is set, or
     * in setLabelText while on stage; otherwise the lateinit access throws.
     */
    lateinit var fontStyle: FontStyle

    var icon: TextureBitmap? = null
        set(value) {
            // Unlike defaultSkin there is no equality check, so assigning the same bitmap again
            // still marks iconDirty and re-adds it at the next layout.
            field = value
            iconDirty = true
            requestRedraw()
        }

    /**
     * Lags behind icon until applyIcon runs in doLayout; it is the bitmap actually attached to
     * iconContainer.
     */
    protected var currentIcon: TextureBitmap? = null
        private set

    val label: TextField?
        get() {
            return labelField
        }

    private var labelField: TextField? = null

    /**
     * Kept apart from the field so text set before a label exists is copied onto it when
     * ensureLabel or setLabel attaches one.
     */
    private var labelText: String? = null

    private var ignoreSkinSize = false

    var skin: DisplayObject? = null
        private set

    protected var iconContainer: DisplayObjectContainer? = null
        private set

    private var pressedSkin: DisplayObject? = null

    private var disabledSkin: DisplayObject? = null

    /**
     * Attached as a child only while selected; updateSkin adds or removes it.
     */
    private var overlay: DisplayObject? = null

    private var skinDirty = false

    private var iconDirty = false

    private var iconGap = 0.0f

    /**
     * When true, the pressed state keeps the default skin and doLayout turns that skin by pi
     * around its centre.
     */
    private var rotatePressed = false

    private var paddingLeft = 0.0f

    private var paddingTop = 0.0f

    private var paddingRight = 0.0f

    private var paddingBottom = 0.0f

    private var alphaKey: String? = null

    private var colorKey: String? = null

    /**
     * Equals the number of non-null keys among alphaKey and colorKey (0 to 2). For example,
     * setting colorKey makes it 1 and adds the ui listener, setting alphaKey makes it 2 with no
     * second add, and clearing both brings it back to 0, which removes the listener.
     */
    private var textBindCount = 0

    private var toggleable = false

    private var selected = false

    /**
     * Set only by setPressed; isPressed ORs it with the touch state.
     */
    private var pressed = false

    private var visibilityBinding: CarsPart? = null

    @JvmField
    val clickEvent: FunctionSignal<ButtonWidget> = FunctionSignal()

    @JvmField
    val toggleEvent: FunctionSignal<Any?> = FunctionSignal()

    @JvmField
    val stateEvent: FunctionSignal<Any?> = FunctionSignal()

    var state = NORMAL
            set(value) {
                if (field == value) return
                field = value
                skinDirty = true
                this.updatePressable()
                stateEvent.fire(this)
                requestRedraw()
            }

    override var styleClass: String? = "RsButton"

    /**
     * Passed to the icon's setFlippedX, both here and in applyIcon.
     */
    private var iconSmoothing = false

    /**
     * 1 is ICON_ALIGNMENT_CENTER.
     */
    private var iconAlignment = 1

    @JvmField
    var labelAlignment = 1

    /**
     * The value 0xffffffff means no explicit colour, which lets the colorKey value apply.
     */
    private var iconColor = 0xffffffff.toInt()

    /**
     * NaN means no explicit alpha, which lets the alphaKey value apply.
     */
    private var iconAlpha = Float.NaN

    private var iconVisible = true

    /**
     * A view shown inside the paddings in place of an icon and label (a box of several fields);
     * the button sizes itself to it.
     */
    val content: DisplayObject?

    constructor() : this(null)

    /**
     * Content is added first, and updateSkin inserts the skin at index 0, so the skin always stays
     * behind the content.
     */
    constructor(content: DisplayObject?) : super() {
        this.content = content
        this.isInteractive = true
        setFocusRequested(true)
        content?.let { addChild(it) }
    }

    /**
     * Detaches the previous icon and creates iconContainer once, keeping it afterwards; a null
     * icon leaves the container empty. The style is applied only when on stage.
     */
    private fun applyIcon() {
        iconDirty = false
        val icon = icon
        if (currentIcon != null) {
            checkNotNull(iconContainer).removeChild(currentIcon!!)
        }
        currentIcon = icon
        if (icon != null) {
            icon.setFlippedX(iconSmoothing)
            icon.isVisible = iconVisible
            var iconContainer = iconContainer
            if (iconContainer == null) {
                iconContainer = DisplayObjectContainer()
                this.addChild(iconContainer)
                this.iconContainer = iconContainer
            }
            iconContainer.addChild(icon)
            applyIconStyle()
        }
    }

    /**
     * An explicit iconColor or iconAlpha wins over the ui key value. Focus forces colour 0xffffff
     * and alpha 1. The colour goes to the container through setColorLight and the alpha to the
     * icon, halved when the world is disabled: alpha 0.8 disabled gives 0.4.
     */
    private fun applyIconStyle() {
        if (currentIcon == null) return
        val stage = stage ?: return
        val ui = stage.ui
        var color = iconColor
        var alpha = iconAlpha
        val colorKey = colorKey
        if (colorKey != null) {
            val colorValue = ui.getColor(colorKey)
            if (color == 0xffffffff.toInt() && colorValue != 0xffffffff.toInt()) {
                color = colorValue
            }
        }
        val alphaKey = alphaKey
        if (alphaKey != null) {
            val alphaValue = ui.getAlpha(alphaKey)
            if (alpha.isNaN() && !alphaValue.isNaN()) alpha = alphaValue
        }
        if (isFocused) {
            color = 0xffffff
            alpha = 1f
        }
        if (color != 0xffffffff.toInt()) checkNotNull(iconContainer).setColorLight(color)
        if (!alpha.isNaN()) currentIcon!!.alpha = if (!isWorldEnabled) alpha * 0.5f else alpha
    }

    /**
     * Unlike the icon, there is no per-button override: the ui values for the current keys are
     * used directly, then the same focus and disabled rules apply.
     */
    private fun applyLabelStyle() {
        if (labelField == null) return
        val stage = stage ?: return
        val ui = stage.ui
        var color = ui.getColor(colorKey)
        var alpha = ui.getAlpha(alphaKey)
        if (isFocused) {
            color = 0xffffff
            alpha = 1f
        }
        val labelField = checkNotNull(labelField)
        if (color != 0xffffffff.toInt()) labelField.multColor = color
        if (!alpha.isNaN()) labelField.alpha = if (!isWorldEnabled) alpha * 0.5f else alpha
    }

    /**
     * Called only when a key switches between null and non-null. Off stage only the count changes,
     * and doStageAdded attaches the listener later.
     */
    private fun updateTextBindings(key: String?) {
        textBindCount += if (key == null) -1 else 1
        val stage = stage
        if (stage != null) {
            val ui = stage.ui
            if (textBindCount == 1 && key != null) {
                ui.onChange.addListener(onLayoutChanged)
            } else if (textBindCount == 0) {
                ui.onChange.removeListener(onLayoutChanged)
            }
        }
    }

    /**
     * The skin is replaced only when the resolved one differs, and it goes in at index 0 so it
     * draws below the icon, label and content. The overlay check parses as (parent != null) !=
     * selected, so the overlay is moved only when its attachment disagrees with selected; when
     * added it goes on top.
     */
    protected fun updateSkin() {
        skinDirty = false
        val skin = resolveSkin()

        if (this.skin != skin) {
            if (this.skin != null) {
                removeChild(this.skin!!)
            }
            this.skin = skin
            skin?.let { this.addChildAt(it, 0) }
        }
        val overlay = overlay
        if (overlay != null && overlay.parent != null != selected) {
            if (selected) {
                this.addChild(overlay)
            } else {
                this.removeChild(overlay)
            }
        }
    }

    /**
     * The skin to show now: the pressed skin while pressed (unless rotatePressed), the focused
     * skin while focused, else the default skin. Subclasses with states of their own override it.
     */
    protected open fun resolveSkin(): DisplayObject? {
        var skin = pressedSkin
        if (state != PRESSED || rotatePressed || skin == null) skin = defaultSkin
        if (isFocused) {
            if (disabledSkin != null) skin = disabledSkin
        }
        return skin
    }

    /** The skin shown while focused (set with setDisabledSkin, which the skin factory passes focused skins to). */
    fun getFocusedSkin(): DisplayObject? = disabledSkin

    /**
     * Pressed by the button's own touch handling (state PRESSED) or by a subclass's setPressed; a
     * subclass's press lasts until it sets it off, whatever the state went through meanwhile.
     */
    fun isPressed(): Boolean = pressed || state == PRESSED

    fun setPressed(value: Boolean) {
        // Setting false forces NORMAL even if touch handling had pressed the button.
        pressed = value
        state = if (value) PRESSED else NORMAL
    }

    fun getLeftPadding(): Float = paddingLeft

    fun getRightPadding(): Float = paddingRight

    /**
     * Only NaN (automatic) dimensions are computed, and the result is false when both are
     * explicit. Width adds icon, iconGap (only with a label) and label, then takes the max with
     * the content. For example, icon 24, gap 8, label 60 and paddings of 10 give a width of 112;
     * icon height 24 and label height 18 give a height of 24 + 20 = 44.
     */
    private fun resizeToContent(): Boolean {
        val autoWidth = explicitWidth.isNaN()
        val autoHeight = explicitHeight.isNaN()
        if (!autoWidth && !autoHeight) return false
        var width = 0f
        var height = 0f
        if (currentIcon != null && !this.ignoreSkinSize) {
            if (autoWidth) {
                width += currentIcon!!.getWidth()
                if (label != null) width += iconGap
            }
            if (autoHeight) height = currentIcon!!.getHeight()
        }
        if (labelField != null) {
            if (autoWidth) width += labelField!!.width
            if (autoHeight) height = height.coerceAtLeast(labelField!!.height)
        }
        val content = content
        if (content != null && content.isVisible) {
            if (content is UiControl) content.validate()
            if (autoWidth) width = width.coerceAtLeast(DisplayUtils.getWidth(content))
            if (autoHeight) height = height.coerceAtLeast(DisplayUtils.getHeight(content))
        }
        return this.applySize(
            width + (paddingLeft + paddingRight),
            height + (paddingTop + paddingBottom), false
        )
    }

    /**
     * Runs on ui changes, on stage add and on focus changes, so colours follow both the theme and
     * the focus.
     */
    protected open fun onLayoutChanged() {
        applyIconStyle()
        applyLabelStyle()
    }

    private val onLayoutChanged = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onLayoutChanged()
        }
    }
    private val onVisibilityBindingChange = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateBinding()
        }
    }

    private val motionListener = object : ObjectEventListener<TouchEvent> {
        // Events are ignored while disabled. An actionIndex2 above 1 cancels the press. A down
        // event consumes and presses, a move only refreshes the skin's pressed flag against isHit,
        // and an up event releases only while PRESSED.
        override fun onEvent(event: TouchEvent) {
            if (!isWorldEnabled) return
            if (event.actionIndex2 > 1) {
                event.isHandled = true
                cancelPress()
            } else if (event.isDown) {
                event.consumed = true
                press(event)
            } else if (event.isMove) {
                handleMotionEnd()
            } else if (event.isUp && state == PRESSED) {
                release(event)
            }
        }
    }

    /**
     * The listener attach here mirrors the detach in doStageRemoved. Text set before staging
     * creates the label here, so fontStyle must be ready by then.
     */
    override fun doStageAdded() {
        val stage = checkNotNull(stage)
        val ui = stage.ui
        if (textBindCount != 0) ui.onChange.addListener(onLayoutChanged)
        super.doStageAdded()
        if (labelText != null) ensureLabel().text = labelText!!
        onMotion.addListener(motionListener)
        onLayoutChanged()
    }

    override fun doStageRemoved() {
        val stage = checkNotNull(stage)
        val ui = stage.ui
        if (textBindCount != 0) ui.onChange.removeListener(onLayoutChanged)
        onMotion.removeListener(motionListener)
        super.doStageRemoved()
    }

    override fun dragged() {
        super.dragged()
        // Cancelling the press here means a later up event finds the state not PRESSED and
        // produces no click.
        cancelPress()
    }

    private fun cancelPress() {
        if (state == PRESSED) {
            state = NORMAL
        }
    }

    private fun press(event: TouchEvent) {
        state = PRESSED
    }

    private fun release(event: TouchEvent) {
        // The state resets before any check, so an action value of 3 or a release off the button
        // still ends the press. The toggle runs before onClick and clickEvent, so listeners see
        // the new selected value.
        if (state != PRESSED) return
        state = NORMAL
        if (event.action == 3) return
        if (isHit) {
            event.consumed = true
            if (toggleable) setSelected(!selected)
            onClick()
            clickEvent.fire(this)
        }
    }

    protected open fun onClick() {}

    private fun handleMotionEnd() {
        updatePressable()
    }

    /**
     * Spacing between the icon and the label; it is used both in sizing and in doLayout.
     */
    fun setIconGap(value: Float) {
        if (iconGap == value) return
        iconGap = value
        requestRedraw()
    }

    /** The skin shown while pressed (see updateSkin). */
    fun setPressedSkin(value: DisplayObject?) {
        if (pressedSkin == value) return
        pressedSkin = value
        skinDirty = true
        requestRedraw()
    }

    /**
     * Stored as disabledSkin, which resolveSkin shows while the button is focused.
     */
    fun setDisabledSkin(value: DisplayObject?) {
        if (disabledSkin == value) return
        disabledSkin = value
        skinDirty = true
        requestRedraw()
    }

    fun setVisibilityBinding(value: CarsPart?) {
        // The old listener is detached before the swap. An immediate update happens only for a
        // non-null binding, so clearing it leaves skin.overlapping as it was.
        if (visibilityBinding == value) return
        if (visibilityBinding != null) visibilityBinding!!.onChange.removeListener(onVisibilityBindingChange)
        visibilityBinding = value
        if (visibilityBinding != null) {
            visibilityBinding!!.onChange.addListener(onVisibilityBindingChange)
            updateBinding()
        }
    }

    /**
     * Acts only on an AlphaSkin default skin with a non-zero overlapAlpha. Overlapping is true
     * when element 5 of the world transform plus the height exceeds the threshold, and a threshold
     * of -1 turns it off. For example, 500 + 40 against 520 gives true.
     */
    private fun updateBinding() {
        val visibilityBinding = visibilityBinding ?: return
        val skin = defaultSkin
        if (skin !is AlphaSkin) return
        if (skin.overlapAlpha == 0f) return
        skin.overlapping = visibilityBinding.threshold != -1 && (_worldTransform[5] + getHeight()) > visibilityBinding.threshold
    }

    fun setIconAlignment(value: Int) {
        if (iconAlignment == value) return
        iconAlignment = value
        requestRedraw()
    }

    override var isFocused: Boolean
        get() = super.isFocused
        set(value) {
        // Icon and label colour and alpha are reapplied at once, without waiting for a layout.
        super.isFocused = value
        onLayoutChanged()
    }

    fun setIconColor(value: Int) {
        // Applied immediately when on stage; off stage it waits for onLayoutChanged.
        if (iconColor == value) return
        iconColor = value
        applyIconStyle()
        requestRedraw()
    }

    fun setIconVisible(iconVisible: Boolean) {
        // Also stored for later icons, which applyIcon sets visible from this flag; no redraw is
        // requested.
        if (this.iconVisible == iconVisible) return
        if (currentIcon != null) currentIcon!!.isVisible = iconVisible
        this.iconVisible = iconVisible
    }

    fun setIconSmoothing(value: Boolean) {
        if (iconSmoothing == value) return
        if (currentIcon != null) {
            currentIcon!!.setFlippedX(value)
        }
        iconSmoothing = value
    }

    /**
     * Pending labelText is copied onto the new field. Its style waits for the next doLayout, which
     * calls applyLabelStyle.
     */
    fun setLabel(value: TextField?) {
        if (labelField != null) removeChild(labelField!!)
        labelField = value
        if (labelText != null && labelField != null) {
            labelField!!.text = labelText!!
        }
        if (labelField != null) {
            addChild(labelField!!)
        }
        invalidateLayout()
    }

    fun setPadding(value: Float) {
        // Each side requests a redraw only if its value changed.
        setPaddingLeft(value)
        setPaddingRight(value)
        setPaddingTop(value)
        setPaddingBottom(value)
    }

    fun setPaddingBottom(value: Float) {
        if (paddingBottom == value) return
        paddingBottom = value
        requestRedraw()
    }

    fun setHorizontalPaddingRtl(value: Float) {
        // Sets right padding normally, and left padding only when both rtl and
        // LocalizedStrings.rightToLeft hold; setPaddingRtl does the opposite.
        if (rtl && LocalizedStrings.rightToLeft) {
            setPaddingLeft(value)
        } else {
            setPaddingRight(value)
        }
    }

    fun setPaddingLeft(value: Float) {
        if (paddingLeft == value) return
        paddingLeft = value
        requestRedraw()
    }

    fun setPaddingRight(value: Float) {
        if (paddingRight == value) return
        paddingRight = value
        requestRedraw()
    }

    fun setPaddingRtl(value: Float) {
        if (rtl && LocalizedStrings.rightToLeft) {
            setPaddingRight(value)
        } else {
            setPaddingLeft(value)
        }
    }

    fun setPaddingTop(value: Float) {
        if (paddingTop == value) return
        paddingTop = value
        requestRedraw()
    }

    open fun setSelected(value: Boolean) {
        // An AlphaSkin hears the change at once, while the overlay moves at the next updateSkin.
        // toggleEvent fires only on a real change.
        if (selected == value) return
        selected = value
        this.skinDirty = true
        val skin = skin
        if (skin is AlphaSkin) {
            skin.selected = value
        }
        this.toggleEvent.fire(this)
        requestRedraw()
    }

    fun setOverlay(value: DisplayObject?) {
        if (overlay == value) return
        val oldOverlay = overlay
        // The old overlay is detached now; the new one is attached by updateSkin, and only while
        // selected.
        if (oldOverlay != null && oldOverlay.parent != null) removeChild(oldOverlay)
        overlay = value
        skinDirty = true
        requestRedraw()
    }

    /**
     * Set or change text of the label.
     *
     * @value -
     * text of the label.
     */
    fun setLabelText(value: String?) {
        // The identity check (===) means an equal but distinct string still reassigns and redraws.
        // Off stage with no label, the text is only stored.
        if (labelText === value) return
        labelText = value
        var label = labelField
        if (label == null && stage != null) label = ensureLabel()
        if (label != null) label.text = labelText ?: ""
        requestRedraw()
    }

    /**
     * Set to leave the icon size out when the button sizes itself to its content.
     *
     * @value -
     * true if the icon width and height are not counted.
     */
    fun setIgnoreSkinSize(value: Boolean) {
        // No redraw is requested, so it takes effect at the next layout.
        this.ignoreSkinSize = value
    }

    fun setToggleable(value: Boolean) {
        this.toggleable = value
    }

    override fun doLayout() {
        // Order matters: skin, then icon, then size, then positions, because the positions use
        // getWidth and getHeight as set by resizeToContent.
        if (super.layoutInvalid || this.skinDirty) {
            this.updateSkin()
        }
        if (this.iconDirty) applyIcon()
        resizeToContent()
        val container = skin
        if (container != null) {
            DisplayUtils.setSize(container, this.currentWidth, this.currentHeight)
            if (container is AlphaSkin) {
                container.validate()
            }
            // The skin is pivoted at its floored centre and turned by pi, so it rotates in place
            // instead of about its corner.
            if (rotatePressed && state == PRESSED) {
                container.x = kotlin.math.floor(this.getWidth() / 2.0).toFloat()
                container.y = kotlin.math.floor(this.getHeight() / 2.0).toFloat()
                container.pivotX = kotlin.math.floor(this.getWidth() / 2.0).toFloat()
                container.pivotY = kotlin.math.floor(this.getHeight() / 2.0).toFloat()
                container.rotation = kotlin.math.PI.toFloat()
            } else {
                container.x = 0f
                container.y = 0f
                container.pivotX = 0f
                container.pivotY = 0f
                container.rotation = 0f
            }
        }
        val overlay = overlay
        if (overlay != null) {
            DisplayUtils.setSize(overlay, this.currentWidth, this.currentHeight)
        }
        // Left puts the icon at paddingLeft, or in rtl at the right edge minus paddingRight.
        // Centre centres it: a width of 112 and an icon of 24 give x 44. Right puts it after the
        // label, which checkNotNull requires to exist. The vertical centring ignores the paddings.
        var x = 0f
        val label = labelField
        val rtl = LocalizedStrings.rightToLeft
        val currentIcon = currentIcon
        if (currentIcon != null) {
            if (iconAlignment == ICON_ALIGNMENT_LEFT) {
                x = paddingLeft
                if (rtl) x = this.getWidth() - currentIcon.getWidth() - paddingRight
            } else if (iconAlignment == ICON_ALIGNMENT_CENTER) {
                x = getWidth() / 2 - currentIcon.getWidth() / 2
            }
            if (iconAlignment == ICON_ALIGNMENT_RIGHT) {
                x = paddingLeft + checkNotNull(label).width + iconGap
            }
            val iconY: Float = getHeight() / 2 - currentIcon.getHeight() / 2
            currentIcon.x = kotlin.math.floor(x.toDouble()).toFloat()
            currentIcon.y = kotlin.math.floor(iconY.toDouble()).toFloat()
        }
        // With centre icon alignment, x keeps the icon's unfloored x. The label is centred within
        // the vertical paddings: a height of 44, a label of 18 and paddings of 10 give 10 + (44 −
        // 18 − 20) / 2 = 13.
        if (label != null) {
            if (currentIcon != null) {
                if (iconAlignment == ICON_ALIGNMENT_LEFT) {
                    x = iconGap + (currentIcon.x + currentIcon.getWidth())
                    if (rtl) x = currentIcon.x - iconGap - label.width
                } else if (iconAlignment == ICON_ALIGNMENT_RIGHT) {
                    x = paddingLeft
                }
            } else {
                x = paddingLeft
                if (labelAlignment == ALIGNMENT_CENTER) x = this.getWidth() / 2 - label.width / 2
                if (labelAlignment == ALIGNMENT_RIGHT) x = this.getWidth() - label.width
            }
            val labelY =
                paddingTop + (currentHeight - label.height - paddingTop - paddingBottom) / 2.0f
            label.x = kotlin.math.floor(x.toDouble()).toFloat()
            label.y = kotlin.math.floor(labelY.toDouble()).toFloat()
            applyLabelStyle()
        }
        val content = content
        // Content is placed at paddingLeft and centred vertically between the top and bottom
        // paddings.
        if (content != null) {
            content.x = paddingLeft
            content.y = kotlin.math.floor(paddingTop + (currentHeight - DisplayUtils.getHeight(content) - paddingTop - paddingBottom) / 2.0f)
        }
    }

    /**
     * Lazily creates the label from fontStyle and reuses it afterwards.
     */
    fun ensureLabel(): TextField {
        if (labelField != null) return labelField!!
        labelField = TextFieldFactory.create(fontStyle)
        addChild(labelField!!)
        labelField!!.text = labelText ?: ""
        applyLabelStyle()
        requestRedraw()
        return labelField!!
    }

    override var isWorldEnabled: Boolean
        get() = super.isWorldEnabled
        set(value) {
        // Marking iconDirty makes applyIcon rerun applyIconStyle, which halves the alpha while
        // disabled.
        if (super.isWorldEnabled == value) return
        super.isWorldEnabled = value
        iconDirty = true
        requestRedraw()
    }

    fun setAlphaKey(key: String?) {
        if (alphaKey == key) return
        // Only a switch between null and non-null changes the listener count; the style itself is
        // not reapplied here.
        val bindingChanged = (alphaKey == null) != (key == null)
        alphaKey = key
        if (bindingChanged) updateTextBindings(key)
    }

    override fun updateWorldTransform() {
        // Overlap is rechecked whenever the world transform is recomputed, because it depends on
        // that transform.
        super.updateWorldTransform()
        updateBinding()
    }

    fun setColorKey(key: String?) {
        if (colorKey == key) return
        val bindingChanged = (colorKey == null) != (key == null)
        colorKey = key
        if (bindingChanged) updateTextBindings(key)
    }

    override fun onSelectKey(event: KeyEvent2) {
        // Fires clickEvent directly, without the PRESSED state, a toggle or onClick.
        super.onSelectKey(event)
        event.consumed = true
        clickEvent.fire(this)
    }

    private fun updatePressable() {
        val skin = skin
        // The flag is true only while PRESSED and the hit test passes; this runs on state changes
        // and on moves.
        if (skin is IPressable) skin.pressed = state == PRESSED && isHit
    }

    companion object {

        /**
         * ALIGNMENT and ICON_ALIGNMENT share numbers; NORMAL and PRESSED are the values of state.
         */
        const val ALIGNMENT_CENTER = 1
        const val ALIGNMENT_RIGHT = 2
        const val ICON_ALIGNMENT_LEFT = 0
        const val ICON_ALIGNMENT_CENTER = 1
        const val ICON_ALIGNMENT_RIGHT = 2
        const val NORMAL = 1
        const val PRESSED = 2
    }

    /** The ui keys the label and icon colours are read under (set with setColorKey/setAlphaKey). */
    fun getColorKey(): String? = colorKey

    fun getAlphaKey(): String? = alphaKey
}
