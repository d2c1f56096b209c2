/*
 * Shows a panel of debug buttons on the landscape screen when both DebugOptions.isPanelVisible and
 * CoreConfig.isDebug are true, and hides it otherwise. Any change to the model options calls
 * togglePanel, which reads the two flags and posts the show or hide step to the screen's thread
 * controller. The upper row plays numbered thunder sound variants and toggles landscape playback.
 * The lower row sends one-letter codes to the landscape view. The panel and the sound pool are
 * created on the first show, and detach releases the sound pool and hides the panel.
 */
package yo.lib.mp.gl.view.screen

import rs.core.App
import rs.core.CoreConfig
import rs.core.Task2
import rs.core.event.ObjectEventListener
import rs.core.log
import rs.core.util.StringUtil
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.sound.SoundManagerBase
import rs.lib.mp.sound.SoundPoolFactory
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.VerticalLayout
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView2
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.window.YoWindow

class DebugPanelController(private val rootView: GlScreenView) {
    /**
     * Created on the first show and kept afterwards, so later hides only set it invisible.
     */
    private var panel: LayoutBox? = null
    /**
     * Null before the first show and after detach; while null, playSound only logs the name.
     */
    private var sound: SoundManagerBase? = null
    /**
     * Kept within 1..variantCount by stepForward and stepBack.
     */
    private var variant: Int = 1
    private val effectName = "thunder"
    private val variantCount = 5

    /**
     * Fires on any options change and re-checks visibility instead of inspecting what changed; the
     * check is posted through the rootView clock.
     */
    private val optionsListener = rs.core.event.ObjectEventListener<Any?>({
        rootView.clock.postTask {
            togglePanel()
        }
    })

    /**
     * Registration and the first visibility check run together on the app thread host, so the
     * panel appears at once if both flags are already set.
     */
    fun attach() {
        App.threadHost.postTask {
            YoModel.options.onChange.addListener(optionsListener)
            this.togglePanel()
        }
    }

    /**
     * The listener is removed on the thread host, but the sound pool is released straight away on
     * the calling thread; the panel is only hidden, not removed from the content layer.
     */
    fun detach() {
        App.threadHost.postTask {
            YoModel.options.onChange.removeListener(optionsListener)
        }
        sound?.dispose()
        sound = null
        val screenController = rootView.screen
        screenController.threadController.postTask {
            applyPanelVisibility(false, screenController)
        }
    }


    fun getLandscape3(): Landscape = rootView.screen.landscape

    fun getPanel(): LayoutBox? = panel


    /**
     * Every debug button gets the same round-button style, and the action runs on each click
     * event.
     */
    private fun createButton(action: () -> Unit): ButtonWidget {
        val button = ButtonWidget()
        button.styleClass = "round-button"
        button.init()
        button.clickEvent.addListener(ObjectEventListener<Any?> {
            action()
        })
        return button
    }

    /**
     * Two horizontal rows are stacked in one vertical box, with gap and padding scaled by the UI
     * scale, so at scale 2 the gap is 10 and the padding is 8.
     */
    private fun createDebugPanel(): LayoutBox {
        val screenView = rootView
        val scale = screenView.stage.ui.scale
        val itemLayout = VerticalLayout()
        val itemBox = LayoutBox(itemLayout)
        itemBox.name = "Debug Panel"
        var layout: HorizontalLayout
        var box: LayoutBox
        var button: ButtonWidget
        layout = HorizontalLayout()
        layout.setGap(5f * scale)
        layout.setPadding(4f * scale)
        box = LayoutBox(layout)
        itemBox.addChild(box)
        button = this.createButton {
            this.playThunderVariant()
        }
        button.ensureLabel().text = "a"
        box.addChild(button)
        button = this.createButton {
            this.playCore()
        }
        button.ensureLabel().text = "b"
        box.addChild(button)
        button = this.createButton {
            this.stepBackward()
        }
        button.ensureLabel().text = "c"
        box.addChild(button)
        button = this.createButton {
            this.stepForwardAction()
        }
        button.ensureLabel().text = "d"
        box.addChild(button)
        button = this.createButton {
            this.pause()
        }
        button.ensureLabel().text = "p"
        box.addChild(button)
        // ------------------------------
        // LOWER BUTTONS
        // ------------------------------
        layout = HorizontalLayout()
        layout.setGap(5f * scale)
        layout.setPadding(4f * scale)
        box = LayoutBox(layout)
        itemBox.addChild(box)
        button = this.createButton {
            this.sendKeyQ()
        }
        button.ensureLabel().text = "q"
        box.addChild(button)
        button = this.createButton {
            this.sendKeyW()
        }
        button.ensureLabel().text = "w"
        box.addChild(button)
        button = this.createButton {
            this.sendKeyE()
        }
        button.ensureLabel().text = "e"
        box.addChild(button)
        return itemBox
    }

    private fun sendKeyQ() {
        this.sendLandscapeCommand("q")
    }

    private fun sendKeyW() {
        this.sendLandscapeCommand("w")
    }

    private fun sendKeyE() {
        this.sendLandscapeCommand("e")
    }

    /**
     * The landscape is read when the posted task runs, and the code reaches specialEvent only if
     * shouldSkipChange returns false.
     */
    private fun sendLandscapeCommand(code: String) {
        rootView.clock.postTask {
            val landscape = rootView.screen.landscape
            if (!landscape.shouldSkipChange(code)) landscape.view.specialEvent(code)
        }
    }

    /**
     * Wraps around, so variant 5 becomes 1, then the new variant is played.
     */
    private fun stepForward() {
        this.variant++
        if (this.variant > this.variantCount) {
            this.variant = 1
        }
        this.playThunderEffect()
    }

    /**
     * Wraps around the other way, so variant 1 becomes variantCount (5).
     */
    private fun stepBack() {
        this.variant--
        if (this.variant < 1) {
            this.variant = this.variantCount
        }
        this.playThunderEffect()
    }

    private fun playThunderVariant() {
        this.playThunderEffect()
    }

    private fun stepForwardAction() {
        this.stepForward()
    }

    private fun stepBackward() {
        this.stepBack()
    }

    private fun playCore() {
        this.playCoreEffect()
    }

    /**
     * Requires the landscape's parent to be a LandscapeView2, since the plain cast throws
     * otherwise; each press flips isPlay.
     */
    private fun pause() {
        val projector = this.getLandscape3().parent as LandscapeView2
        projector.isPlay = !projector.isPlay
    }

    /**
     * The name is built from "yolib/thunder-", then the formatted variant, then the suffix "11";
     * playCoreEffect uses the same variant without the suffix.
     */
    private fun playThunderEffect() {
        val name = "yolib/" + this.effectName
        this.playSound(name + "-" + StringUtil.formatNumber(this.variant) + "11")
    }

    private fun playCoreEffect() {
        val name = "core/" + this.effectName
        this.playSound(name + "-" + StringUtil.formatNumber(this.variant))
    }

    /**
     * Every caller keeps the defaults, so sounds play at volume 1 and pan 0, and the final
     * argument is always 0.
     */
    private fun playSound(name: String, volume: Float = 1f, pan: Float = 0f) {
        log(name)
        sound?.play(name, volume, pan, 0)

    }

    private fun getMainStage(): YoWindow {
        return rootView.window
    }

    /**
     * Both flags are read on the calling thread, and only the combined result is carried into the
     * posted task.
     */
    private fun togglePanel() {
        val screenController = rootView.screen
        val wantedVisible = DebugOptions.isPanelVisible && CoreConfig.isDebug

        screenController.threadController.postTask {
            applyPanelVisibility(wantedVisible, screenController)
        }
    }

    /**
     * Runs on the screen's thread controller, which is where the panel is created and attached to
     * the content layer.
     */
    private fun applyPanelVisibility(wantedVisible: Boolean, screenController: LandscapeScreen) {

        var panel = getPanel()

        if (wantedVisible) {
            // The panel is created once and later shows reuse it. The sound pool is created
            // whenever none is held.
            if (panel == null) {
                panel = createDebugPanel()
                this.panel = panel
                screenController.contentLayer.addChild(panel)
            }
            // Also recreates the pool if detach released it and the panel is shown again.
            if (sound == null) {
                sound = SoundPoolFactory.create(getMainStage().soundManager)
            }
            panel.isVisible = true
            screenController.invalidate()
            return
        }
        // A hide request before any panel exists does nothing.
        if (panel == null) {
            return
        }
        panel.isVisible = false
        screenController.invalidate()

    }
}
