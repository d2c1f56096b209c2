package yo.lib.mp.gl.view.screen.alarm

import rs.core.event.FunctionSignal
import rs.core.locale.LocalizedStrings
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.VerticalLayout
import yo.lib.mp.gl.core.YoStage

/**
 * The alarm prompt over the whole stage while an alarm rings (the host's MainAlarmController starts
 * it on the GL thread): a dimmed glass that takes the touches, the title and the Snooze and Dismiss
 * buttons. A choice sets [result] (1 snooze, 2 dismiss) and finishes the prompt; each finish fires
 * [promptEvent] once, with result 0 when the host closed the prompt without a choice.
 */
class AlarmScreen(private val host: YoStage) : DisplayObjectContainer() {
    @JvmField
    val promptEvent = FunctionSignal<Any?>()

    @JvmField
    var result = 0

    private var started = false
    private lateinit var glass: Quad
    private lateinit var panel: LayoutBox
    private lateinit var title: TextField
    lateinit var snoozeButton: ButtonWidget
        private set
    lateinit var dismissButton: ButtonWidget
        private set

    private val sizeListener: (Any?) -> Unit = { layout() }

    fun isFinished(): Boolean = !started

    /** Shows the prompt on top of the stage; a prompt already shown stays as it is. */
    fun start() {
        if (started) return
        started = true
        result = 0
        if (!::panel.isInitialized) build()
        host.addChild(this)
        host.sizeChangedEvent.add(sizeListener)
        layout()
    }

    /** Takes the prompt off the stage and fires [promptEvent]; does nothing when it is not shown. */
    fun finish() {
        if (!started) return
        started = false
        host.sizeChangedEvent.remove(sizeListener)
        host.removeChild(this)
        promptEvent.fire(null)
    }

    private fun choose(value: Int) {
        if (!started) return
        result = value
        finish()
    }

    private fun build() {
        val style = checkNotNull(host.ui.controlStyle)
        val gap = 16 * host.ui.scale
        glass = Quad().apply {
            color = 0x000000
            alpha = 0.6f
            isInteractive = true
        }
        addChild(glass)
        title = TextFieldFactory.create(style.largeFontStyle)
        title.text = LocalizedStrings.translate("Alarm Clock")
        title.color = 0xffffff
        snoozeButton = createButton("Snooze", 1)
        dismissButton = createButton("Dismiss", 2)
        val buttons = LayoutBox(HorizontalLayout().apply { setGap(gap) })
        buttons.addChild(snoozeButton)
        buttons.addChild(dismissButton)
        panel = LayoutBox(VerticalLayout().apply {
            setGap(gap)
            setHorizontalAlign(2)
        })
        panel.addChild(title)
        panel.addChild(buttons)
        addChild(panel)
    }

    private fun createButton(label: String, choice: Int): ButtonWidget {
        val button = ButtonWidget()
        button.init()
        button.fontStyle = checkNotNull(host.ui.controlStyle).mediumFontStyle
        button.ensureLabel().text = LocalizedStrings.translate(label)
        button.clickEvent.add { choose(choice) }
        return button
    }

    private fun layout() {
        val width = host.width.toFloat()
        val height = host.height.toFloat()
        glass.setSize(width, height)
        panel.validate()
        panel.x = ((width - panel.width) / 2f).toInt().toFloat()
        panel.y = ((height - panel.height) / 2f).toInt().toFloat()
    }
}
