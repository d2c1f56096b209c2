/*
 * Builds a header button showing a location name, an optional subtitle, a geo-location arrow and,
 * in some screen modes, a search icon, all inside a horizontal LayoutBox handed to ButtonWidget.
 * updateLayout does the central work. It reads the location controller and home-location state,
 * picks the label and subtitle texts, fits them to a width budget, toggles icon visibility,
 * reapplies colors and revalidates both layouts. It runs at init, on interactivity, highlight and
 * progress changes, and on every location dispatch while on stage. Touches drive a
 * highlighted/pressed state, and a completed press or the select key fires releaseDispatcher.
 * Stage, motion and location listeners are added in doStageAdded and removed in doStageRemoved.
 */
package yo.lib.mp.gl.view.screen

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.severe
import rs.lib.mp.animator.PropertyAnimator
import rs.lib.mp.gl.display.animator.AnimatorFactory
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.VerticalLayout
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.model.YoModel

/**
 * createContainer runs before the constructor body, so content already holds the LayoutBox with
 * its HorizontalLayout when init casts it back.
 */
class HeaderLocationButton(private val view: GlScreenView) : ButtonWidget(createContainer()) {
    /**
     * Fired by onRelease: after a touch press released over the button, or on the select key.
     */
    var releaseDispatcher = UnitSignal()

    override var styleClass: String? = "LocationButton"
    /**
     * Recomputed from scratch on every updateLayout; NaN until the first one.
     */
    private var labelMaxWidth = Float.NaN
    /**
     * Set by enterHighlight and cleared by exitHighlight, which a release calls when it is set;
     * exitHighlight reports through severe if it is not set.
     */
    private var highlightActive = false
    /**
     * Tracks an ongoing touch press; the pressed look additionally needs isHit.
     */
    private var highlighted = false
    /**
     * Last animateY target; NaN means no target yet, so the first call snaps y directly.
     */
    private var offsetY = Float.NaN
    private val animator by lazy {
        createAnimator()
    }

    private val labelContainer: LayoutBox
    private val labelText: TextField
    private val subLabelText: TextField
    private val geoIcon: TextureBitmap
    private var searchIcon: TextureBitmap? = null

    /**
     * Any location dispatch rebuilds texts and icons; the payload is ignored.
     */
    private val locationListener: (Any?) -> Unit = { _ ->
        updateLayout()
    }

    /**
     * A stage UI change only needs a recolor, not a relayout.
     */
    private val colorListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            applyColors()
        }
    }

    private val touchListener: ObjectEventListener<TouchEvent> = object : ObjectEventListener<TouchEvent> {
        override fun onEvent(value: TouchEvent) {
            // A non-interactive button leaves touches unhandled.
            if (!this@HeaderLocationButton.isInteractive) {
                return
            }
            // A second pointer cancels the press
            if (value.pointerCount2 > 1) {
                setHighlighted(false)
                value.isHandled = true
                return
            }
            // Down starts the press, move rechecks whether the pointer is still over the button,
            // and up ends the press and may release.
            if (value.isDown) {
                highlight()
                return
            }
            if (value.isMove) {
                updateHitState()
                return
            }
            if (value.isUp) {
                unhighlight()
                return
            }
        }
    }

    init {
        isInteractive = true
        setFocusRequested(true)
        handlesMotion = true


        val style = YoStage.instance.textStyle

        val screenMetrics = view.stage.ui
        val scale = screenMetrics.getScale()

        // Gap and side padding scale with the UI; at scale 2 the gap is 16 and each side pad 32.
        val container = checkNotNull(content) as LayoutBox
        val layout = container.layout as HorizontalLayout
        layout.setGap(8 * scale)
        val pad = 16 * scale
        layout.setPaddingLeft(pad)
        layout.setPaddingRight(pad)

        this.geoIcon = TextureBitmap(style.getTexture("geo-location-arrow"))
        container.addChild(this.geoIcon)

        var uiStyle = checkNotNull(screenMetrics.getControlStyle())
        val labelContainerLayout = VerticalLayout().apply {
            setGap(-2f * scale)
            setHorizontalAlign(4)
        }
        labelContainer = LayoutBox(labelContainerLayout).apply {
            name = "location"
            container.addChild(this)
        }

        // Both texts start as placeholders; the subtitle stays hidden until updateLayout has
        // something to show.
        labelText = TextFieldFactory.create(uiStyle.mediumFontStyle).apply {
            text = "?"
            labelContainer.addChild(this)
        }

        subLabelText = TextFieldFactory.create(uiStyle.smallFontStyle).apply {
            text = "?"
            isVisible = false
            labelContainer.addChild(this)
        }

        onLayoutChanged()

        // The search icon is decided only here, so later mode changes never add or remove it;
        // updateLayout only toggles its visibility.
        if (view.displayMode != 2 && view.screen.isRegularMode()) {
            searchIcon = TextureBitmap(style.getTexture("search")).apply {
                container.addChild(this)
            }
        }
    }

    /**
     * Highlight mode is left before listeners are notified.
     */
    private fun onRelease() {
        if (this.highlightActive) {
            exitHighlight()
        }
        this.releaseDispatcher.fire()
    }

    private fun highlight() {
        setHighlighted(true)
    }

    /**
     * A release counts only if a press was active and the pointer is still over the button;
     * dragging off and lifting just clears the press.
     */
    private fun unhighlight() {
        val wasHighlighted = highlighted
        setHighlighted(false)
        if (!wasHighlighted || !isHit) {
            return
        }
        onRelease()
    }

    private fun updateHitState() {
        setPressed(highlighted && isHit)
    }

    /**
     * Same-value calls are ignored; pressed shows only while highlighted and over the button.
     */
    private fun setHighlighted(value: Boolean) {
        if (highlighted == value) {
            return
        }
        highlighted = value
        setPressed(value && isHit)
    }

    /**
     * When focused, the color is opaque white. Otherwise color and alpha come from the style keys,
     * and a false isWorldEnabled halves alpha, e.g. 0.8 becomes 0.4. Every text and icon gets the
     * same pair.
     */
    private fun applyColors() {
        val stage = checkNotNull(stage)
        val ui = stage.ui
        var color = if (isFocused) 0xffffff else  ui.getColor(checkNotNull(getColorKey()))
        var alpha = if (isFocused) 1.0f else  ui.getAlpha(checkNotNull(getAlphaKey()))
        if (!isWorldEnabled) {
            alpha *= 0.5f
        }
        labelText.multColor = color
        labelText.alpha = alpha

        subLabelText.multColor = color
        subLabelText.alpha = alpha

        geoIcon.color = color
        geoIcon.alpha = alpha

        searchIcon?.apply {
            this.color = color
            this.alpha = alpha
        }
    }

    /**
     * The flag is set even without a stage, but the skin highlight and relayout are then skipped;
     * skin must be an AlphaSkin.
     */
    fun enterHighlight() {
        highlightActive = true
        if (stage == null) {
            return
        }
        val alphaSkin = skin as AlphaSkin
        alphaSkin.startHighlight()
        updateLayout()
    }

    fun exitHighlight() {
        if (!highlightActive) {
            severe("Not in highlight state")
            return
        }
        highlightActive = false
        val alphaSkin = skin as AlphaSkin
        alphaSkin.stopHighlight()
        updateLayout()
    }

    private var progressVisible = false

    /** While the location loads (the TV screen's location button), the subtitle reads "Loading". */
    fun showProgress() {
        // Repeated calls do nothing; without a stage only the flag changes, and the next
        // updateLayout reads it.
        if (progressVisible) return
        progressVisible = true
        if (stage != null) updateLayout()
    }

    fun hideProgress() {
        if (!progressVisible) return
        progressVisible = false
        if (stage != null) updateLayout()
    }

    fun getLabelText(): TextField {
        return labelText
    }

    /**
     * Every focus change recolors, because focus picks white over style colors.
     */
    override var isFocused: Boolean
        get() = super.isFocused
        set(value) {
            super.isFocused = value
            applyColors()
        }

    /**
     * Later calls cancel any running 250 ms animation and restart it toward the new value.
     */
    fun animateY(value: Float) {
        if (offsetY == value) {
            return
        }
        if (java.lang.Float.isNaN(offsetY)) {
            y = value
        }
        offsetY = value
        animator.setFloatValues(value)
        if (animator.isRunning) {
            animator.cancel()
        }
        animator.start()
    }

    fun updateLayout() {
        val locationController = view.momentWindow.location
        val parentInfo = locationController.currentParentInfo

        val scale = requireStage().ui.getScale()
        val gap = 8 * scale
        // Width budget: 400 times scale, minus the search icon plus padding on both sides, minus
        // the geo icon plus gap while selecting. At scale 1 with 24-wide icons, that is 400 - (24
        // + 24) = 352, then 352 - (24 + 8) = 320. Below 10 it is reported, but layout goes on.
        labelMaxWidth = 400 * scale
        val padding = 12 * scale
        searchIcon?.let {
            labelMaxWidth -= (it.width + padding * 2)
        }

        // This uses the current selecting state, which also sets the geo icon visibility further
        // down.
        if (locationController.isSelectingNow()) {
            labelMaxWidth -= geoIcon.width + gap
        }
        if (labelMaxWidth < 10) {
            CrashReporter.report(IllegalStateException("HeaderLocationButton.maxWidth is small, maxWidth=$labelMaxWidth, getIconWidth()=${width}, gap=$gap, searchIcon=${searchIcon?.width ?:"null"}, geoLocationIcon=${geoIcon.width}"))
        }

        // With no home location, an interactive button shows a search prompt. With no parent info,
        // it shows "?".
        var labelText: String = parentInfo?.name ?: "?"
        if (isHomeMissing() && isInteractive) {
            labelText = LocalizedStrings.translate("Tap to search for a location")
        }
        if (this.labelText.text != labelText) {
            this.labelText.text = labelText
        }
        val currentInfo = locationController.getCurrentInfo()
        // A district is shown under the name of its city.
        val subLabelText2 = if (progressVisible) LocalizedStrings.translate("Loading") else currentInfo?.takeIf { it.cityInfo != null }?.name
        // With no home, the subtitle stays hidden even while loading.
        val mustSeeSubLabel = subLabelText2 != null && !isHomeMissing()
        if (this.subLabelText.isVisible != mustSeeSubLabel) {
            this.subLabelText.isVisible = mustSeeSubLabel
        }

        // Both texts are fitted against the same budget; a hidden subtitle is skipped.
        DisplayUtils.fitText(this.labelText, labelText, labelMaxWidth)
        if (this.subLabelText.isVisible) {
            DisplayUtils.fitText(subLabelText, subLabelText2 ?: "", labelMaxWidth)
        }

        // The inner label box is validated first, so the outer container measures the updated
        // label sizes.
        labelContainer.apply {
            invalidateLayout()
            validateNow()
        }
        geoIcon.apply {
            isVisible = (locationController.isSelectingNow())
        }

        // The icon hides when not interactive, as does the search prompt.
        searchIcon?.isVisible = isInteractive
        applyColors()
        (checkNotNull(content) as LayoutBox).invalidateLayout()
        (checkNotNull(content) as LayoutBox).validateNow()
        onLayoutChanged()
        validateNow()
    }

    /**
     * A stage is required because updateLayout reads the stage's UI scale.
     */
    override fun doInit() {
        if (stage == null) throw IllegalStateException("stage is null")
        updateLayout()
    }

    /**
     * Interactivity changes the label text and search icon, hence the relayout; it is skipped
     * without a stage.
     */
    override fun doSetInteractive(value: Boolean) {
        if (stage == null) {
            return
        }
        updateLayout()
    }

    /**
     * Every listener added here is removed in doStageRemoved, so colors, touches and location
     * affect the button only while on stage.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val stage = checkNotNull(stage)
        stage.ui.onChange.addListener(colorListener)
        onMotion.addListener(touchListener)
        view.momentWindow.location.dispatcher.add(locationListener)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val stage = checkNotNull(stage)
        stage.ui.onChange.removeListener(colorListener)
        onMotion.removeListener(touchListener)
        view.momentWindow.location.dispatcher.remove(locationListener)
    }

    /**
     * The select key releases directly, bypassing the touch press state.
     */
    override fun onSelectKey(e: KeyEvent2) {
        onRelease()
        e.consumed = true
    }

    /**
     * No home is chosen yet: the button invites a location search instead of naming a place.
     */
    private fun isHomeMissing(): Boolean = YoModel.locationManager.findHomeLocationId() == null

    private fun createAnimator(): PropertyAnimator {
        // A 250 ms animator on this button's y.
        val animator = AnimatorFactory.createYAnimator(this)
        animator.duration = 250L
        return animator
    }

    companion object {
        private fun createContainer(): LayoutBox {
            val layout = HorizontalLayout()
            layout.setHorizontalAlign(2)
            val container = LayoutBox(layout)
            container.name = "container"
            return container
        }
    }
}
