/*
 * Lays out a screen's top header: a skin at the back, a title control, a leading button on the
 * start side and a row of buttons packed against the end side, mirrored for right-to-left locales.
 * The window mode picks the title: REGULAR shows the HeaderLocationButton, while EDIT_LANDSCAPE
 * shows a non-interactive label kept in sync with the edit controller's title. doStageAdded syncs
 * the mode and subscribes to mode and pan events, and doStageRemoved unsubscribes. Both event
 * paths refresh primaryButton's icon through updateShowButton.
 */
package yo.lib.mp.gl.view.screen.header

import kotlin.math.abs
import kotlin.math.floor
import rs.core.App
import rs.core.locale.LocalizedStrings
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.font.FontStyle
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.gl.view.screen.LandscapeScreen
import yo.lib.mp.gl.view.screen.WarningButton
import yo.lib.mp.window.YoWindow
import yo.lib.mp.window.edit.EditLandscapeController

class ScreenHeader(val screen: LandscapeScreen): UiControl() {

    private var headerOffset = 0f
    private var titleControl: UiControl? = null
    private var rightInset = 0f
    private var activeButton: ButtonWidget? = null
    private var titleFont: FontStyle? = null
    private var skin: DisplayObjectContainer? = null
    private var headerName = "Header"
    @JvmField
    var fontSize = 14
    private var windowMode: YoWindow.Mode = YoWindow.Mode.REGULAR


    val view: GlScreenView
        get() = screen.view

    val windowController: YoWindow
        get() = view.window

    private val editController: EditLandscapeController
        get() = windowController.editLandscapeController


    @JvmField
    var primaryButton: ButtonWidget
    @JvmField
    var auxButton: ButtonWidget

    private val buttons: Array<ButtonWidget>

    val titleOverlay: HeaderLocationButton

    private val panStateTracker: HeaderMoreButtonController

    @JvmField
    var buttonSize: Int

    init {
        handlesMotion = false
        var uiScale = screen.requireStage().ui.scale
        // The size is 48*scale normally and 70*scale in debug mode; scale 2 gives 96 or 140,
        // truncated to Int.
        buttonSize = (48*uiScale).toInt()
        if (DeviceInfo.isDebugMode) {
            buttonSize = (70*uiScale).toInt()
        }
        primaryButton = BackButton(view).let {
            it.name ="RsButtonTransparent"
            it.init()
            it.setIconSmoothing(LocalizedStrings.rightToLeft)
            it.setPaddingRtl(8*uiScale)
            it.setIconVisible(false)
            addChild(it)
            it
        }

        auxButton = ButtonWidget().let {
            it.name ="RsButtonTransparent"
            addChild(it)
            it
        }

        val warningButton = WarningButton(screen.view)
        warningButton.setCompactBackground(true)
        warningButton.isVisible = false
        addChild(warningButton)

        // active button is determined by the target device
        selectPrimaryButton()


        // doLayout walks this array backwards from the end edge, so the last entry sits outermost.
        // On emulators auxButton is left out because selectPrimaryButton may use it as the leading
        // button.
        val list = ArrayList<ButtonWidget>()
        list.add(warningButton)
        if (!DeviceInfo.isEmulator) list.add(auxButton)
        buttons = list.toTypedArray()


        titleOverlay = HeaderLocationButton(this)
        setTitleControl(titleOverlay)

        panStateTracker = HeaderMoreButtonController(this)
        panStateTracker.setUp()

        isInteractive = true
    }

    private fun onEditLandscapeTitleChange() {
        App.mainThreadController.checkThread()
        updateShowButton()
        postTitleUpdate()
    }

    private fun onPanStateChange(event: Any?) {
        updateShowButton()
    }

    private fun onWindowModeChange() {
        updateWindowMode()
    }

    private fun postTitleUpdate() {
        // This is only reached from the edit-landscape title listener, and in that mode the title
        // control is the ButtonWidget built in updateWindowMode.
        val titleControl = titleControl as ButtonWidget
        threadController.post {
            // The post runs later, so the header may already be disposed by then.
            if (isDisposed) return@post
            titleControl.isVisible = editController.showTitle
            if (titleControl.isVisible) {
                // A null title is shown as "?".
                titleControl.ensureLabel().text = editController.glTitle ?: "?"
                titleControl.requestRedraw()
            }
            requestRedraw()
        }
    }

    private fun updateWindowMode() {
        // windowMode starts as REGULAR, so in REGULAR mode the first call returns at once and the
        // titleOverlay set in init stays in place.
        if (this.windowMode == windowController.mode) return

        // The edit-title subscription moves with the mode, so it exists only while in
        // EDIT_LANDSCAPE and is never added twice.
        if (this.windowMode == YoWindow.Mode.EDIT_LANDSCAPE) {
            val c = editController
            c.onTitleChange.remove(::onEditLandscapeTitleChange)
        }

        if (windowController.mode == YoWindow.Mode.EDIT_LANDSCAPE) {
            val c = editController
            c.onTitleChange.add(::onEditLandscapeTitleChange)
        }


        windowMode = windowController.mode
        val titleControl: UiControl = when(windowController.mode) {
            YoWindow.Mode.REGULAR -> titleOverlay
            YoWindow.Mode.EDIT_LANDSCAPE -> {
                val button = ButtonWidget()
                button.name = "RsButtonTransparent"
                button.isInteractive = false
                button.init()
                val textAlign: Int = if (DeviceInfo.isAvailable) 0 else 1
                button.labelAlignment = textAlign
                button.ensureLabel().text = editController.glTitle ?: "?"
                button
            }
        }
        setTitleControl(titleControl)
        // auxButton shows only in REGULAR mode, and validateNow measures it at once so the next
        // layout uses its current size.
        auxButton.isVisible = windowController.mode == YoWindow.Mode.REGULAR
        auxButton.validateNow()
        updateShowButton()
        selectPrimaryButton()
    }
    private fun selectPrimaryButton() {
        // Defaults to primaryButton; only an emulator in REGULAR mode leads with auxButton.
        activeButton = primaryButton

        if (DeviceInfo.isEmulator) {
            activeButton = if (this.windowController.mode == YoWindow.Mode.EDIT_LANDSCAPE) {
                primaryButton

             } else {
                auxButton
            }
        }
    }

    private fun updateShowButton() {
        // The icon shows only when DeviceInfo.isAvailable and either the edit controller asks for
        // it in EDIT_LANDSCAPE or the landscape is panned.
        val showButtonVisible =
            DeviceInfo.isAvailable && (this.windowController.mode == YoWindow.Mode.EDIT_LANDSCAPE && this.editController.showUpButton
                    || this.screen.landscapeNest.controller.isPanned())

        this.primaryButton.setIconVisible(showButtonVisible)
    }


    override fun doDispose() {
        panStateTracker.stop()
        super.doDispose()
    }

    override fun doSetInteractive(value: Boolean) {
        super.isInteractive = value
        // Only the leading button and the end-side row are toggled; the title control keeps its
        // own interactivity.
        activeButton?.isInteractive = value
        for (i in buttons.indices) {
            buttons[i].isInteractive = value
        }
    }

    override fun doStageAdded() {
        // The mode is synced before subscribing, so the header is correct before the first change
        // event.
        updateWindowMode()
        windowController.landscapeChangeEvent.add(::onWindowModeChange)
        screen.landscapeNest.controller.panStateEvent.add(::onPanStateChange)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        view.window.landscapeChangeEvent.remove(::onWindowModeChange)
        screen.landscapeNest.controller.panStateEvent.remove(::onPanStateChange)
        super.doStageRemoved()
    }

    fun setSkin(skin: DisplayObjectContainer) {
        val currentSkin = this.skin
        if ( currentSkin!= null) removeChild(currentSkin)
        this.skin = skin
        // Index 0 keeps the skin behind every other child.
        addChildAt(skin, 0)
        requestRedraw()
    }

    fun setTitleFont(font: FontStyle) {
        this.titleFont = font
    }

    fun setHeaderOffset(offset: Float) {
        this.headerOffset = offset
    }

    fun setRightInset(inset: Float) {
        this.rightInset = inset
    }
    override val styleClass: String?
        get() = headerName

    fun setTitleControl(control: UiControl?) {
        // The title goes directly above the skin, or at the bottom when there is none; a skin at
        // index 0 puts the title at 1.
        var index: Int = skin?.let { children.indexOf(it) } ?: -1
        if (index != -1) {
            index += 1
        } else {
            index = 0
        }
        val titleControl = titleControl
        if (titleControl != null) removeChild(titleControl)
        this.titleControl = control
        if (control != null) addChildAt(control, index)
        requestRedraw()
    }

    override fun doLayout() {
        val stage = stage ?: return
        // A zero width means the header is not sized yet, so layout waits.
        if (width == 0f) return


        // Controls are centred in the band below headerOffset: a height of 80 and an offset of 24
        // give a contentHeight of 56, so a 56-high button gets y 24.
        val contentHeight: Float = height - headerOffset
        val isRtl = LocalizedStrings.rightToLeft
        val uiScale = stage.ui.scale

        skin?.let { skin ->
            skin.x = 0f
            skin.y = 0f
            DisplayUtils.setSize(skin, width, height)
        }
        val direction = if (isRtl) -1f else 1f

        // this refers not to active button but to top left button position
        var startX = (if (isRtl) width - rightInset else floor(rightInset.toDouble()).toFloat()).toInt()

        val activeButton = activeButton
        if (activeButton != null && activeButton.isVisible) {
            val b = activeButton
            b.validate()
            b.height = contentHeight
            b.x = if (isRtl) startX - b.width else startX.toFloat()
            b.y = floor((headerOffset + (contentHeight/2 - b.height/2)).toDouble()).toFloat()
            // startX advances by the button width in the reading direction and marks where the
            // title may begin.
            startX += (b.width * direction).toInt()
        }

        var endX = (if (isRtl) 0 else this.width.toInt())
        val spacing = (0 * uiScale).toInt()
        for (i in buttons.indices) {
            val button = buttons[buttons.size - 1 - i]
            if (!button.isVisible) continue
            // Round buttons keep their own height, and the others stretch to the band.
            if (button.styleClass != "round-button" && button.styleClass != "transparent-round-button") {
                button.height = contentHeight
            }
            button.validate()
            // In left-to-right, endX first moves left by the button width and the button sits
            // there. In right-to-left, the button sits at endX and endX then moves right.
            if (!isRtl) endX -= button.width.toInt()
            button.x = endX.toFloat()
            if (isRtl) endX += button.width.toInt()
            endX -= (spacing * direction).toInt()
            button.y = floor((headerOffset + (contentHeight/2 - button.height/2)).toDouble()).toFloat()


        }

        titleControl?.let { titleControl ->
            titleControl.validate()
            if (DeviceInfo.isAvailable) {
                // The title fills the gap between the leading and end buttons, and abs keeps the
                // width positive in right-to-left. With width 360, rightInset 0, a 48 leading
                // button and two 48 end buttons, x is 48 and width is 216.
                titleControl.x = startX.toFloat()
                titleControl.width = abs(endX - startX).toFloat()
            } else {
                // center on whole screen. So width must be whole and x = 0
                titleControl.x = 0f
                titleControl.width = this.width
                // The text is limited so it clears a leading-button width on each side; width 400
                // with a 48 button gives maxWidth 304. checkNotNull throws if no leading button is
                // set.
                titleControl.maxWidth = width - checkNotNull(activeButton).width*2
            }
            titleControl.height = contentHeight
            // It is validated again because its width and height were just changed, and the final
            // height is needed for centring.
            titleControl.validate()
            titleControl.y = floor((headerOffset + contentHeight/2 - titleControl.height/2).toDouble()).toFloat()
        }
    }

    companion object
}
