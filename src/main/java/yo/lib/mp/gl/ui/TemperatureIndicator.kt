/*
 * Shows the current temperature text from a MomentModel, together with an expand-triangle mark.
 * doInit creates the text field and the mark. doStageAdded subscribes to UI style, moment,
 * unit-system and stage-layout changes, and doStageRemoved drops those subscriptions again. Each
 * listener leads into updateLayout, which sets size, font, text and colours, or into updateColors
 * alone. Setting expanded shows or hides the mark and fires expandedEvent. While animating, timer
 * ticks pulse the mark's alpha.
 */
package yo.lib.mp.gl.ui

import kotlin.math.abs
import kotlin.math.floor
import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.system.DeviceInfo
import rs.core.time.RsTimer
import rs.core.unit.UnitSystems
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import rs.lib.mp.ui.ContentControl
import yo.core.location.moment.MomentModel
import yo.core.location.moment.MomentDelta
import yo.core.weather.WeatherText
import yo.lib.mp.gl.core.YoStage

class TemperatureIndicator(private val momentModel: MomentModel) : ContentControl(null) {

    private var cachedView: DisplayObjectContainer? = null
    lateinit var txt: TextField
        private set
    private var cacheEnabled = false
    private var animating = false
    private lateinit var expandMark: DisplayObject
    private var timeSubscription: RsTimer? = null

    @JvmField
    var expandedEvent = FunctionSignal<Any?>()
    var expanded : Boolean = false
        set(value) {
            // The early return makes expandedEvent fire only on real changes.
            if (field == value) return
            field = value
            // expandMark is lateinit and is only assigned in doInit.
            if (isInitialized) {
                expandMark.isVisible = value
            }
            invalidateLayout()
            expandedEvent.fire(null)
        }

    private val animationPeriod: Int = 1500

    init {
        name = "TemperatureIndicator"
    }

    private fun pickFont(): FontStyle {
        val uiManager = requireStage().ui
        // The large font is used only in release mode on a non-interactive stage.
        return if (DeviceInfo.isReleaseMode && !(requireStage().isInteractive)) uiManager.controlStyle.largeFontStyle else uiManager.controlStyle.smallFontStyle
    }

    private fun updateLayout() {
        val s = requireStage().ui.scale
        val minWidth = 140 * s
        val minHeight = 45 * s

        // At ui scale 2 the size is 280x90 when interactive in release, 224x72 when
        // non-interactive, and 392x126 outside release.
        val scaleFactor = if (DeviceInfo.isReleaseMode) (if (!requireStage().isInteractive) 0.8f else 1f) else 1.4f
        val scaledWidth = minWidth * scaleFactor
        val scaledHeight = minHeight * scaleFactor
        setSize(scaledWidth, scaledHeight)

        val padding = 40 * s
        // The content area adds 40 * scale around the control, for example 90 + 80 = 170.
        contentHeight = scaledHeight + padding
        contentWidth = scaledWidth + padding
        txt.fontStyle = pickFont()
        val text = WeatherText.describeTemperature(momentModel.weather, false, false)
        txt.text = text
        updateColors()
        expandMark.isVisible = expanded
        requestRedraw()
    }

    override fun getView(): DisplayObject? {
        val defaultView = getDefaultView()
        // When caching is on, cachedView is returned even if it is null.
        return if (cacheEnabled) cachedView else defaultView
    }

    private val momentListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val delta = (value as DeltaEvent).delta as MomentDelta
            // Moment changes that touch neither weather nor everything skip the relayout.
            if (!delta.allChanged && !delta.weatherChanged) return
            updateLayout()
        }
    }

    private val unitsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The relayout is deferred via threadController instead of running inside the
            // unit-change callback.
            threadController.postLater { updateLayout() }
        }
    }

    private val layoutListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateLayout()
        }
    }

    private val styleListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateColors()
        }
    }

    override fun doDispose() {
        super.doDispose()
        timeSubscription?.stop()
        timeSubscription = null
    }

    override fun doInit() {
        val txt = TextFieldFactory.create(pickFont())
        addChild(txt)
        this.txt = txt
        val expandMark = YoStage.instance.textStyle.createBitmap("left-expand-triangle")
        expandMark.color = 0xffffff
        expandMark.isVisible = false
        if (DeviceInfo.isDebugMode) {
            expandMark.scale = 1.5f
        }
        addChild(expandMark)
        this.expandMark = expandMark
    }

    private fun updateColors() {
        val uiManager = requireStage().ui
        val color = uiManager.getColor("color")
        var alpha = uiManager.getAlpha("alpha")
        // A disabled world halves the alpha.
        alpha *= if (!isWorldEnabled) 0.5f else 1f
        txt.multColor = color
        txt.alpha = alpha
        expandMark.color = color
        // While animating, the mark's alpha belongs to the pulse in timeTickListener.
        if (!animating) {
            expandMark.alpha = alpha
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().ui.onChange.add(styleListener)
        momentModel.changes.add(momentListener)
        UnitSystems.changeEvent.add(unitsListener)
        requireStage().layoutEvent.add(layoutListener)
        updateLayout()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Drops each subscription added in doStageAdded, so the shared signals stop calling into a
        // detached control.
        requireStage().ui.onChange.remove(styleListener)
        momentModel.changes.remove(momentListener)
        UnitSystems.changeEvent.remove(unitsListener)
        requireStage().layoutEvent.remove(layoutListener)
    }

    private val timeTickListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            if (!animating || !isInitialized) return

            // Throws if the timer subscription is not set while animating.
            val sub = checkNotNull(timeSubscription)
            // Triangle pulse over 1500 ms: elapsed 0 gives 1, 375 gives 0.5, 750 gives 0, then the
            // alpha rises back to 1.
            var alpha = abs(sub.getElapsed() % animationPeriod / animationPeriod.toFloat() - 0.5f) * 2f * 1f
            if (!isWorldEnabled) alpha *= 0.5f
            expandMark.alpha = alpha
        }
    }

    override fun doLayout() {
        if (isLayoutInvalid()) {
            validateLayout()
        }
        // floor keeps the text on whole pixels when centring.
        txt.x = floor(width / 2 - txt.width / 2)
        txt.y = floor(height / 2 - txt.height / 2)
        val scale = requireStage().ui.scale
        expandMark.x = floor(4 * scale).toFloat()
        expandMark.y = floor(currentHeight / 2 - DisplayUtils.getHeight(expandMark) / 2).toFloat()
        // Stretches the skin, if any, to the current size before the colours are reapplied.
        getSkin()?.let { DisplayUtils.setSize(it, currentWidth, currentHeight) }
        updateColors()
    }

    override val styleClass = "TemperatureIndicator"

    companion object
}
