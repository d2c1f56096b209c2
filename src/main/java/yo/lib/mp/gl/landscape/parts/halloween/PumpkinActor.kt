/*
 * Builds a pumpkin from the shared sprite tree's "PumpkinDay" and "PumpkinNight" objects and tints
 * both for the pumpkin's distance. The night layer shows only while the sky is dark and the tap
 * toggle nightEnabled is on. updateColors() runs when the pumpkin joins the stage and on light or
 * full context changes. While the night layer is visible, tick() flickers its body and innerGlow
 * along a triangular wave whose period and speed are re-rolled each cycle. A tap in the dark
 * toggles the night layer; at other times it plays a dog sound.
 */
package yo.lib.mp.gl.landscape.parts.halloween

import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.core.Projection2
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView

class PumpkinActor(landscapeView: LandscapeView) : LandscapeActor(landscapeView, DisplayObjectContainer()) {
    private val daySprite: DisplayObject
    private val nightContainer: DisplayObjectContainer
    private val body: DisplayObject
    private val innerGlow: DisplayObject
    private var glowTimer = 0f
    private val dogSounds = arrayOf<String>("dog-05", "dog-06", "dog-08", "dog-10")
    private var nightEnabled = true
    private var glowPeriod = 1f
    private var glowSpeed = 1f / 1000
    private val dayColor = ColorUtil.createColorTransform()

    private val nightColor = ColorUtil.createColorTransform()

    private val pointerDispatcher: TapListener = TapListener()

    private val pointerListener = object : TapListener.TapHandler() {
        override fun onTap(e: TouchEvent) {
            onTouch()
        }
    }
    private val contextListener: ObjectEventListener<DeltaEvent> = ObjectEventListener<DeltaEvent> { value ->
        if (!isDisposed) {
            val delta = value.delta as ContextDelta
            if (delta.allChanged || delta.lightChanged) updateColors();
        }
    }

    override fun doDispose() {
        landscapeView.context.changeEvent.removeListener(this.contextListener)
        this.pointerDispatcher.detach()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateColors()
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (nightContainer.isVisible) {
            glowTimer += glowSpeed * dt
            if (glowTimer > glowPeriod) {
                glowTimer = 0f
                // Each cycle gets a period of min(1, 0.7 + r·0.8), so 0.7 to 1, and a speed of
                // 0.05 to 0.45 units per 1000 ms.
                glowPeriod = min(1.0, 0.7 + Random.nextDouble() * 0.8).toFloat()
                glowSpeed = ((Random.nextDouble() * 0.4f + 0.05f) / 1000f).toFloat()
            }
            // A triangle wave: 0 at t=0, peak p at t=p/2, back to 0 at t=p. With p=1 and t=0.5,
            // body alpha is 0.4 and innerGlow is min(1, 1.8) = 1.
            val wavePos = (glowPeriod - abs(glowTimer - glowPeriod / 2) * 2).toDouble()
            val glowAlpha = min(1.0, 0.2 + wavePos * 0.2).toFloat()
            body.alpha = glowAlpha
            val innerAlpha = min(1.0, 0.0 + wavePos * 1.8).toFloat()
            innerGlow.alpha = innerAlpha
        }
    }

    private fun onTouch() {
        val landscape = landscapeView.context
        if (landscape.sky.isDark) {
            nightEnabled = !nightEnabled
            updateColors()
            playSound("light_switch_1")
            return
        }
        val sound = RandomUtils.requireRandomElement(dogSounds)
        playSound(sound)
    }

    private fun playSound(name: String) {
        val context = landscapeView.context
        val soundHandle = context.soundHandle ?: return
        // Pan comes from the pumpkin's origin moved into the landscape container's coordinates and
        // mapped onto -1..1 across the view width.
        val point = localToGlobal(Point2(0f, 0f))
        val stageX = landscapeView.container.globalToLocal(point).data[0]
        var pan = stageX / landscapeView.getWidth() * 2 - 1
        soundHandle.play("core/$name", 0.1f, pan, 0)
    }

    private fun updateColors() {
        // Colours cannot be looked up on a disposed view; debug builds throw so the stray call
        // shows up.
        if (landscapeView.isDisposed)  {
            if (CoreConfig.debug) {
                throw RuntimeException("Landscape is already disposed, landscape=${landscapeView.getLandscape().getInfo()?.id}")
            }
            return
        }
        val context = landscapeView.context
        val isNight = context.sky.isDark && nightEnabled
        var distance: Float = this.distanceMeters
        // Without a set distance, depth over projector zoom stands in; if there is no projector
        // either, 1000 m is used and the case is logged.
        if (distance.isNaN())  {
            if (landscapeView.hasProjector()) {
                val projector: Projection2 = landscapeView.requireProjector()
                distance = worldZ / projector.zoom
            }
            if (distance.isNaN()) {
                CrashReporter.logException(IllegalStateException("distance is NaN"))
                // 1000m
                distance = 1000f
            }
        }
        context.findColorTransform(dayColor, distance)
        context.findColorTransform(nightColor, distance, "light")
        daySprite.setColorTransform(dayColor)
        nightContainer.isVisible = isNight
        if (isNight) nightContainer.setColorTransform(nightColor);
    }

    init {
        name = "pumpkin"
        isInteractive = true

        val tree = YoStage.instance.sceneController.landscapeShareTask.getSpriteTree()
        daySprite = tree.findDisplayObject("PumpkinDay") as TextureBitmap
        daySprite.name = "day"
        container.addChild(daySprite)

        nightContainer = tree.findDisplayObject("PumpkinNight") as DisplayObjectContainer
        nightContainer.name = "night"
        container.addChild(nightContainer)
        body = nightContainer.getChildByNameOrNull("body") as DisplayObject
        innerGlow = nightContainer.getChildByNameOrNull("innerGlow") as DisplayObject
        val size = Point2()
        DisplayUtils.getSize(container, size)
        // width and height keep the full sprite size, while the tap area is capped at 30 density
        // units per side and centred on the origin.
        width = size.data[0]
        height = size.data[1]
        val sizeLimit = 30f * DeviceInfo.density
        size.data[0] = min(size.data[0], sizeLimit)
        size.data[1] = min(size.data[1], sizeLimit)
        hitRect = Rect2(-size.data[0]/2, -size.data[1]/2, size.data[0], size.data[1])
        pointerDispatcher.attach(this, pointerListener)
        landscapeView.context.changeEvent.addListener(this.contextListener)
    }
}
