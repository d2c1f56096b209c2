/*
 * Shows an Easter egg taken from the shared landscape sprite tree as a tappable landscape actor,
 * tinted with the egg's colours. The egg is visible only while it is not found and the landscape
 * context is validated; egg change events re-check this. A tap marks the egg found, hides it and
 * plays a bell panned by screen position. Light or full context changes recolour it. Listeners
 * added in init are removed in doDispose.
 */
package yo.lib.mp.gl.landscape.parts.eggHunt

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.eggHunt.Egg

open class EggHuntActor(val egg: Egg, landscapeView: LandscapeView) : LandscapeActor(
    landscapeView,
    checkNotNull(YoStage.instance.sceneController.landscapeShareTask.getSpriteTree().findDisplayObject("EasterEggSymbol"))
) {
    private var clickHandler = TapListener()
    private val colorLayer: DisplayObject
    private val spots: DisplayObject
    private val outline: DisplayObject
    private val visibilityListener = ObjectEventListener<Any?> { onEggChange() }
    private val clickListener = object : TapListener.TapHandler() {
        override fun onTap(e: TouchEvent) {
            onEggClick()
        }
    }
    private val colorListener = ObjectEventListener<DeltaEvent> { e -> onContextChange(e) }

    init {
        name = "egg"
        this.autodispose = true
        // Hit area is a square of 48 density-scaled units, so density 2 gives 96 pixels.
        var pixels = (DeviceInfo.density * 160 * 0.3f).toInt()
        autoSizeAndHitArea(pixels, pixels)
        egg.onChange.addListener(visibilityListener)
        colorLayer = container.getChildByName("colorLayer")
        colorLayer.setColorLight(egg.color)
        spots = container.getChildByName("spots")
        spots.isVisible = egg.spotsVisible
        spots.setColorLight(egg.spotColor)
        outline = container.getChildByName("outline")
        outline.isVisible = false
        val context = landscapeView.context
        // Starts hidden if the egg was already found or the context is not validated yet.
        isVisible = !egg.isFound && context.isValidated
        clickHandler.attach(this, clickListener)
        isInteractive = true
        context.changeEvent.addListener(colorListener)
    }

    private fun onEggClick() {
        egg.isFound = true
        isVisible = false
        playBellSound()
    }

    private fun onEggChange() {
        isVisible = !egg.isFound && landscapeView.context.isValidated
    }

    private fun onContextChange(e: DeltaEvent) {
        // Context events that arrive after disposal are ignored.
        if (isDisposed) return
        val delta = e.delta as ContextDelta
        if (delta.allChanged || delta.lightChanged) {
            updateColor()
        }
    }

    private fun playBellSound() {
        val soundHandle = landscapeView.context.soundHandle ?: return
        // Pan goes from -1 at the left edge to 1 at the right: screenX 300 in a 400-wide view
        // gives 300/400*2-1 = 0.5.
        soundHandle.play("core/bike_bell-01", 1f, screenX / landscapeView.getWidth() * 2 - 1, 0)
    }

    private fun updateColor() {
        val t = requestColorTransform()
        // The transform is looked up for the actor's distance, so farther eggs can be lit
        // differently.
        landscapeView.context.findColorTransform(t, distanceMeters)
        applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()
        // The colour is first set here on addition; after that, only light or full context changes
        // recompute it.
        updateColor()
    }

    override fun doDispose() {
        egg.onChange.removeListener(visibilityListener)
        clickHandler.detach()
        landscapeView.context.changeEvent.removeListener(colorListener)
        super.doDispose()
    }

    /**
     * Maps landscape vector coordinates (xe, ye) into the given container's local space: scale by
     * landscapeVectorScale, convert from the root part to global, then from global to the
     * container, reusing one point.
     */
    fun placeInContainer(container: DisplayObjectContainer, xe: Float, ye: Float) {
        val vectorScale = landscapeVectorScale
        val p = Point2(xe * vectorScale, ye * vectorScale)
        checkNotNull(landscapeView.rootPart.dob).localToGlobal(p, p)
        container.globalToLocal(p, p)
        worldX = p.toArray()[0]
        worldY = p.toArray()[1]
    }
}
