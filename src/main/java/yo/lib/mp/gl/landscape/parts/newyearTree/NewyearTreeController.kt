/*
 * Controls a New Year tree sprite. It tints the tree's parts from the landscape context's light
 * and ground color transforms, gives each ornament ball one random color, and runs a garland.
 * Construction looks up the named children, colors the balls, configures a GarlandController and
 * subscribes to context changes and to stage add and remove events. updateTree runs when the
 * container joins the stage, or when the context reports all or light changed. At night, a tap
 * listener on the container flips treeEnabled, which shows the night star and switches the garland
 * light. The owner sets lightLevel before updates run, and dispose removes the subscriptions and
 * the garland.
 */
package yo.lib.mp.gl.landscape.parts.newyearTree

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.garland.GarlandController
import kotlin.random.Random

class NewyearTreeController(private val landscapeView: LandscapeView, private val container: DisplayObjectContainer) {
    /**
     * Records whether the tap listener is attached; compared with the sky's night flag so it is
     * attached or detached only on a change.
     */
    private var nightActive = false
    /**
     * NaN until the owner assigns it; used as the level for both findColorTransform lookups.
     */
    var lightLevel: Float = Float.NaN
    /**
     * Flipped by taps; it only affects the night star and the garland light at night.
     */
    private var treeEnabled: Boolean = true
    private val groundColor = ColorUtil.createColorTransform()
    private val nightColor = ColorUtil.createColorTransform()
    private val lightColor = ColorUtil.createColorTransform()
    private val stageListeners = TapListener()

    private val addedToStageHandler: () -> Unit = {
        updateTree()
    }

    private val removedFromStageHandler: () -> Unit = {
    }

    private val contextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as ContextDelta
            // Other kinds of context change leave the tree untouched.
            if (delta.allChanged || delta.lightChanged) {
                updateTree()
            }
        }
    }

    private val backgroundMc: DisplayObject
    private val branchesMc: DisplayObject
    private val starDayMc: DisplayObject
    private val starNightMc: DisplayObject
    private val ballsFrontMc: DisplayObjectContainer
    private val ballsBackMc: DisplayObjectContainer

    private val garland: GarlandController

    init {

        container.name = "newyearTree"

        // All six parts must exist under these names; the ball containers are cast, so a different
        // type throws here.
        backgroundMc = container.getChildByName("background")
        branchesMc = container.getChildByName("branches")
        starDayMc = container.getChildByName("starDay")
        starNightMc = container.getChildByName("starNight")
        ballsFrontMc = container.getChildByName("ballsFront") as DisplayObjectContainer
        ballsBackMc = container.getChildByName("ballsBack") as DisplayObjectContainer
        // Ball colors are picked once, at construction, and are not changed by later updates.
        colorAllBalls()
        val garlandController = GarlandController(container.getChildByName("garland") as DisplayObjectContainer, landscapeView.context.renderer.ticker)
        val landscapeContext = landscapeView.context
        garlandController.setMonitor(landscapeContext.monitor)
        garlandController.threshold = 0.9f
        garlandController.period = 15000f
        garlandController.setStyle(4)
        garland = garlandController

        landscapeView.context.changeEvent.add(contextListener)
        container.onAddedToStage.add(addedToStageHandler)
        container.onRemovedFromStage.add(removedFromStageHandler)
        container.isInteractive = false
    }

    /**
     * Attached only at night; each tap plays a sound and toggles the tree lights.
     */
    private val visibilityListener = object : TapListener.TapHandler() {
        override fun onTap(e: TouchEvent) {
            playSwitchSound()
            treeEnabled = !treeEnabled
            updateTree()
        }
    }

    private fun playSwitchSound() {
        val soundManager = landscapeView.context.soundHandle ?: return
        var x = Point2(0f, 0f)
        x = container.localToGlobal(x)
        x = landscapeView.getContainer().globalToLocal(x)
        // Same mapping as for a window: a container origin at x = 0 pans to -1, and one at x =
        // width pans to 1.
        val panning = x.data[0] / landscapeView.width * 2f - 1
        soundManager.play("core/light_switch_1", 0.1f, panning, 0)
    }

    private fun updateTree() {
        val night = landscapeView.context.sky.isNight()
        if (nightActive != night) {
            nightActive = night
            if (night) {
                stageListeners.attach(container, visibilityListener)
            } else {
                stageListeners.detach()
            }
        }

        // Both transforms are filled in place for the current lightLevel before any part is
        // tinted.
        landscapeView.context.findColorTransform(lightColor, lightLevel, "light")
        landscapeView.context.findColorTransform(groundColor, lightLevel, "ground")
        var c = groundColor
        if (night) {
            // nightColor is reset to the fixed base every call, so the multiply by lightColor does
            // not build up across updates.
            ColorUtil.setColor(nightColor, 0x707070)
            ColorUtil.multiply(nightColor, lightColor, nightColor)
            c = nightColor
        }

        backgroundMc.setColorTransform(groundColor)
        branchesMc.setColorTransform(c)
        starDayMc.setColorTransform(groundColor)
        // The night star needs both night and an enabled tree; the day star is tinted with the
        // ground color in every case.
        val starNight = night && treeEnabled
        starNightMc.isVisible = starNight
        if (starNight) {
            starNightMc.setColorTransform(lightColor)
        }

        ballsFrontMc.setColorTransform(c)
        ballsBackMc.setColorTransform(c)
        garland.setColorTransform(lightColor, starNight)
    }

    companion object {
        private val ballColors = intArrayOf(0xD62C2C, 0x952BC2, 0xD91C73, 0xE59902, 0xFFE034, 0x67A461, 0x2F45D8, 0x2987C9, 0xffffff)
    }

    private fun colorAllBalls() {
        colorBalls(ballsFrontMc)
        colorBalls(ballsBackMc)
    }

    private fun colorBalls(balls: DisplayObjectContainer) {
        val n = balls.children.size
        for (i in 0 until n) {
            // Every child must be a container or the cast throws; balls without a "color" child
            // keep their look.
            val ball = balls.getChildAt(i) as DisplayObjectContainer
            val colorMc = ball.getChildByNameOrNull("color") ?: continue
            val t = colorMc.requestColorTransform()
            // Scales a random float in [0, 1) to an index 0..8; for example, 0.5 gives 9 * 0.5 =
            // 4.5, which truncates to index 4.
            ColorUtil.setColor(t, ballColors[(ballColors.size * Random.nextFloat()).toInt()])
            colorMc.applyColorTransform()
        }
    }

    fun dispose() {
        // Detaches only if the night listener is attached.
        if (nightActive) {
            stageListeners.detach()
            nightActive = false
        }
        garland.dispose()
        landscapeView.context.changeEvent.remove(contextListener)
        container.onAddedToStage.remove(addedToStageHandler)
        container.onRemovedFromStage.remove(removedFromStageHandler)
    }

    fun setGarlandPlaying(value: Boolean) {
        garland.setEnabled(value)
    }
}
