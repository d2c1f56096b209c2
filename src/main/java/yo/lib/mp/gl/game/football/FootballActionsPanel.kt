/*
 * Shows a panel over the screen view with a grid of landscape actions, a live button labelled
 * "Weather" and, except on emulators, a comments button. It runs as a task sequence. onStart sends
 * an analytics event, turns game running and game mode on in the landscape controller, and queues
 * display tasks for the actions and the live button. onStop turns both flags off, detaches the
 * live listener and reapplies the landscape's orientation transform. Clicking the live button
 * calls stop(), and clicking comments opens the landscape organizer.
 */
package yo.lib.mp.gl.game.football

import java.util.HashMap
import kotlin.math.roundToInt
import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.p
import rs.core.service.Analytics
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.pixi.DisplayObjectTask
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.game.TaskSequence
import yo.lib.mp.gl.landscape.core.LandscapeViewController
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.LandscapeView2
import yo.lib.mp.gl.ui.LandscapeActionsContainer
import yo.lib.mp.gl.view.GlScreenView

class FootballActionsPanel(view: GlScreenView) : TaskSequence(view) {
    /**
     * The delegate is created before the init block runs, so the addChild(landActions) call there
     * builds the container on first access.
     */
    private val landActionsLazy = lazy { createLandActions(view) }
    private val liveButtonListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onLiveClicked(event as ButtonWidget)
        }

        // The clicked button is ignored; any click simply stops this sequence.
        private fun onLiveClicked(event: ButtonWidget) {
            stop()
        }
    }
    /**
     * A single listener instance, registered only when the comments button is created.
     */
    private val commentsListener = CommentsButtonListener(view)
    private val liveButton : ButtonWidget
    /**
     * Null on emulators; onValidate then skips positioning it.
     */
    private val commentsButton : ButtonWidget?



    private val landActions: LandscapeActionsContainer by landActionsLazy

    init {
        addChild(landActions)
        // Live button
        val b = ButtonWidget()
        b.name = "yo-live-button"
        b.handlesMotion = false
        b.init()
        b.ensureLabel().text = LocalizedStrings.translate("Weather")
        b.clickEvent.add(liveButtonListener)
        addChild(b)
        b.validateNow()
        liveButton = b

        // Comments button
        commentsButton = if (!DeviceInfo.isEmulator()) {
            val b = ButtonWidget()
            b.styleClass = "round-button"
            b.icon = YoStage.instance.textStyle.createBitmap("outline_comment_white_24")
            b.name = "comments"
            b.handlesMotion = false
            b.init()
            b.clickEvent.add(commentsListener)
            addChild(b)
            b.validateNow()
            b
        } else {
            null
        }
    }


    fun getLandscapeView(): LandscapeView2 {
        return view.screen.landscapeNest
    }

    fun getLandscapeOptions(): LandscapeViewController {
        return getLandscapeView().controller
    }

    /**
     * setGameRunning(false) runs both before and after game mode is cleared.
     */
    override fun onStop() {
        getLandscapeOptions().setGameRunning(false)
        liveButton.clickEvent.remove(liveButtonListener)
        getLandscapeOptions().setGameMode(false)
        getLandscapeOptions().setGameRunning(false)
        var L : LandscapeView = view.screen.landscape.view
        // The orientation transform is reapplied only when the view is initialized. A load
        // state of -1 is treated as an error.
        if (!L.isInitialized) return
        // Reached only for an initialized view, so a view that is initialized but disposed fails
        // here instead of returning quietly.
        if (L.isDisposed) throw IllegalStateException("LandscapeView is not initialised")
        var info = L.landscape.requireInfo()
        // The orientation info is chosen by the stage's current input mode, and its transform is
        // applied only when non-null.
        var t = info.getOrientationInfo(requireStage().getInputMode())
        t.transform?.let { L.applyTransform(it) }
    }

    override fun onStart() {
        var map = HashMap<String, String>()
        map.put("action", "start")
        // Logs a start action under the village landscape game event.
        Analytics.Companion.sendEvent("game_village_landscape", map)
        getLandscapeOptions().setGameRunning(true)
        tasks.add(DisplayObjectTask(landActions))
        val liveTask = DisplayObjectTask(liveButton)
        // Only the live button's task gets direction 1; the actions task keeps its default.
        liveTask.setDirection(1)
        tasks.add(liveTask)
        getLandscapeOptions().setGameMode(true)
    }

    /**
     * Places the row of landscape actions at the top, then the live button on the left
     * and the comments button on the right below it.
     */
    override fun onValidate() {
        val scale = this.uiScale
        // Multiplying by 0 makes this 0 for any finite scale, so the live button sits flush with
        // the left edge.
        var margin = (scale * 0f).roundToInt().toFloat()
        // The window keeps top and bottom insets only, none on the right.
        var paddingPx = 0f
        var topMargin = view.window.topInset.toFloat()
        var stage = requireStage();
        landActions.validateNow()
        p("landActionsContainer.paddingTop=${landActions.getPaddingTop()}")
        var bottom = 0f
        val c = landActions
        if (c.isVisible) {
            c.isEnabled = true
            c.x = 0f
            c.y = 0f
            // 5 columns when the stage is not portrait and 2 when it is, with the width set before
            // validating so the height reflects the column count.
            c.setColumnCount(if (!stage.isPortrait()) 5 else 2)
            c.width = width
            c.validate()
            // bottom is the container's height truncated to an int, or stays 0 when the container
            // is hidden.
            bottom += c.height.toInt()
        }
        // Adds a scaled 8 px gap. For example, height 120.7 at scale 2 gives 120 + 16 = 136.
        bottom = (bottom + 8 * scale).roundToInt().toFloat()
        val b = commentsButton
        if (b != null) {
            b.validateNow()
            // Right-aligns the button. Panel width 400 and button width 48 give x = 352.
            b.x = (width - paddingPx - b.width)
            b.y = bottom
        }


        liveButton.x = margin
        liveButton.y = bottom
    }

    companion object {
        private fun createLandActions(view: GlScreenView): LandscapeActionsContainer {
            return LandscapeActionsContainer(view.screen)
        }
    }

    class CommentsButtonListener(private val view: GlScreenView) : ObjectEventListener<Any?> {

        override fun onEvent(event: Any?) {
            onCommentsClicked(event as ButtonWidget)
        }

        fun onCommentsClicked(event: ButtonWidget) {

            // Opens the organizer from a task posted to the app's main thread, not directly inside
            // the click handler.
            App.getMainThread().post {
                enableComments(view)
            }
        }

        private fun enableComments(view: GlScreenView){
            // The landscape's comments are on its card in the landscape organizer.
            val landscapeId = view.screen.landscape.requireInfo().id
            // The landscape id is passed both as the organizer target and as the scroll-to extra,
            // along with a request to centre it.
            view.window.openLandscapeOrganizer(landscapeId, mapOf("extra_scroll_to_landscape" to landscapeId, "extra_scroll_to_middle" to true))
        }
    }
}
