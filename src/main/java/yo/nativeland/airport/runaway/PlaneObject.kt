/*
 * Builds a plane from an atlas symbol, wraps it in an Actor added to the grandparent PlanesLayer's
 * container, and keeps its lights matched to the sky. doAttach must run before anything touches
 * actor, because that field is only set there. doInit hooks tickListener to the renderer ticker.
 * Each frame, that listener blinks the top light, advances the actor and ticks the attached
 * script. Lighting is recomputed on attach, on light context changes and on flips. The object owns
 * its script: attachScript and onDispose dispose the previous one.
 */
package yo.nativeland.airport.runaway

import rs.core.App
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class PlaneObject(private val symbolId: String): LandscapePart() {
    private lateinit var actor: Actor
    private var script: Script? = null
    private lateinit var body: TextureBitmap
    private var top: DisplayObject? = null
    private var topLight: DisplayObject? = null
    private var tailSpot: DisplayObject? = null
    private var cabinLight: TextureBitmap? = null
    /**
     * This child is required: the non-null cast in doAttach throws if the child is absent.
     */
    private lateinit var closeWingLight: TextureBitmap
    private var accessory: DisplayObject? = null

    override fun doAttach() {
        // The grandparent must be a PlanesLayer. Otherwise the cast throws.
        val planesPart = checkNotNull(parent).parent as PlanesLayer
        // The layer's atlas must already be loaded, otherwise this throws.
        val atlas = planesPart.atlas ?: throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet")
        val dob = atlas.createDisplayObject(symbolId)
        // When the symbol cannot be built, the method logs and returns, so actor, body and the
        // lights stay unset.
        if (dob == null) {
            severe("PlanePart.doAttachDob() failed to create dob, symbolId=$symbolId")
            return
        }

        actor = Actor(dob)
        actor.data = this
        val skinContainer = dob as DisplayObjectContainer
        this.dob = dob
        // body and closeWingLight are required, while top, topLight, tailSpot and cabinLight may
        // be absent.
        body = atlas.loadChild(skinContainer, "body_mc") as TextureBitmap
        top = atlas.loadChild(skinContainer, "top")
        topLight = atlas.loadChild(skinContainer, "topLight_mc")
        tailSpot = atlas.loadChild(skinContainer, "tailSpot_mc")
        cabinLight = atlas.loadChild(skinContainer, "cabinLight_mc") as TextureBitmap?
        closeWingLight = atlas.loadChild(skinContainer, "closeWingLight_mc") as TextureBitmap
        // Requires topLight_mc to exist and inverts its current visibility. updateLighting below
        // then sets it from the night state.
        val topLightToggle = checkNotNull(atlas.loadChild(skinContainer, "topLight_mc"))
        topLightToggle.isVisible = !topLightToggle.isVisible
        actor.width = body.width
        planesPart.container.addChild(actor)
        closeWingLight.isVisible = false
        cabinLight?.isVisible = false

        // A flip calls updateLighting again, which swaps the wing light colour.
        actor.onFlipX.add(::updateOnFlip)
        updateLighting()
    }

    override fun doInit() {
        getContext().renderer.ticker.onTick.addListener(tickListener)
    }

    override fun onDispose() {
        getContext().renderer.ticker.onTick.removeListener(tickListener)
        script?.dispose()
        script = null
    }

    override fun doDetach() {
        // Throws if there is no display object or it has no parent.
        val dob = this.dob ?: throw IllegalStateException("Required value was null.")
        val parent = dob.parent ?: throw IllegalStateException("Required value was null.")
        parent.removeChild(dob)
    }

    override fun doContextChange(delta: ContextDelta) {
        // Lighting is refreshed only when the light changes or everything changes.
        if (delta.allChanged || delta.lightChanged) {
            updateLighting()
        }
    }

    override fun setActive(value: Boolean) {
        // Does nothing until a script is attached.
        script?.play = value
    }

    private val tickListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            tick((event as Number).toLong())
        }
        // The event value t is not used; the elapsed time comes from the ticker's deltaMs.
        fun tick(t: Long) {
            val dt = getContext().renderer.ticker.deltaMs
            if (!CoreConfig.isFrozen) {
                val topLight = checkNotNull((actor.content as DisplayObjectContainer).getChildByNameOrNull("topLight_mc"))
                // At night, the top light is visible for 50 of every 1000 time-scaled ms. While
                // the app is frozen, its visibility is left as it was.
                topLight.isVisible = getContext().sky.isNight() && App.currentTimeMs().toDouble() / CoreConfig.timeSpeed % 1000 < 50.0
            }
            actor.tick(dt)
            script?.tick(dt)
        }
    }

    fun getActor() = actor

    fun getPlanesPart() = checkNotNull(parent).parent as PlanesLayer

    private fun updateOnFlip() {
        updateLighting()
    }

    /**
     * Sets the scaleX of label children according to the actor's flip, recursively.
     */
    private fun flipLabels(f: DisplayObjectContainer) {
        for (child0 in f.children) {
            val child = child0
            if (child.name == "label") {
                // Flipped actors get scaleX 1, others get -1.
                child.scaleX = if (actor.isFlipX()) 1f else -1f
            }
            if (child.name == "tailLabel") {
                val container = child as DisplayObjectContainer
                var label = container.getChildByNameOrNull("label")
                // A tailLabel without its own label child is scaled itself.
                if (label == null) label = container
                label.scaleX = if (actor.isFlipX()) 1f else -1f
            }
            // The walk recurses into every container, including tailLabel ones.
            if (child is DisplayObjectContainer) {
                this.flipLabels(child)
            }
        }
    }

    fun flipSkinLabels() {
        val contentContainer = actor.content as DisplayObjectContainer
        // Without a skin child, nothing is flipped.
        val skinDob = contentContainer.getChildByNameOrNull("skin") ?: return
        if (skinDob is DisplayObjectContainer) {
            flipLabels(skinDob)
        }
    }

    fun isBoing() = symbolId == "Boing1"

    fun attachScript(value: Script) {
        script?.dispose()
        script = value
        // The play state is synced before start, so the script's timer runs only if this part is
        // playing.
        value.play = isPlay
        value.start()
    }

    fun setAccessory(value: DisplayObject?) {
        accessory = value
    }


    fun updateLighting() {
        // Returns when detached, since actor and the lights exist only after attach.
        if (!isAttached) return
        val container = actor.content as DisplayObjectContainer
        val skyPart = getContext().sky
        val night = skyPart.isNight()
        val alpha: Float = 200f

        // Body, top, accessory and skin all get the same transform with alpha 200.
        applyColorTransform(body, alpha)
        top?.let { applyColorTransform(it, alpha) }
        accessory?.let { applyColorTransform(it, alpha) }

        val skinDob = container.getChildByNameOrNull("skin")
        if (skinDob != null) {
            applyColorTransform(skinDob, alpha)
        }

        val colorTransform = PixiStage.getCurrent().colorMultiplier
        // Fills colorTransform with the "light" transform used for the night lights.
        getContext().findColorTransform(colorTransform, alpha, "light")

        topLight?.let { top ->
            top.isVisible = night
            if (night) {
                DisplayUtils.setColorTransform(top, colorTransform)
            }
        }

        tailSpot?.let { tailSpot ->
            tailSpot.isVisible = night
            // Requires light_mc and mask_mc children. The spot is shown at night, but both of
            // these are hidden.
            val tailSpotContainer = tailSpot as DisplayObjectContainer
            val tailSpotLight = checkNotNull(tailSpotContainer.getChildByNameOrNull("light_mc"))
            val tailSpotMask = checkNotNull(tailSpotContainer.getChildByNameOrNull("mask_mc"))
            tailSpotLight.isVisible = false
            tailSpotMask.isVisible = false
        }

        cabinLight?.let {
            it.isVisible = night
            if (night) {
                applyColorTransform(it, alpha, "light")
            }
        }

        closeWingLight.let {
            it.isVisible = night
        }

        // The wing light is red when flipped and green otherwise, then multiplied by the light
        // transform.
        val wingLightColor = if (actor.isFlipX()) 0xff0000 else 0x00ff00
        val lightColorTransform = PixiStage.getCurrent().colorMultiplier
        ColorUtil.setColor(lightColorTransform, wingLightColor)
        ColorUtil.concat(lightColorTransform, colorTransform)
        DisplayUtils.setColorTransform(closeWingLight, lightColorTransform)

    }
}
