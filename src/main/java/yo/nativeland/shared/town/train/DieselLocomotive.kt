/*
 * Builds and tints a diesel locomotive. The constructor finds the body, glass and paint layers
 * inside the locomotive container by name and scales every offset by the view's pixel ratio. It
 * then seats the engineer beneath all other layers and adds the headlight on top. SoundedTrain
 * reads the four overridden sound settings for the engine loop and horn. Each updateColorTransform
 * call recomputes the body and glass tint from the object's depth and shows the headlight only at
 * night.
 */
package yo.nativeland.shared.town.train

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.nativeland.shared.town.man.BaseMan

/**
 * The engineer and headlight become children of locoContainer, and the engineer is marked
 * autodispose.
 */
class DieselLocomotive(
    train: Train,
    landscapeView: LandscapeView,
    private val locoContainer: DisplayObjectContainer,
    engineer: BaseMan,
    private val headlight: DisplayObject
) : SoundedTrain(train, landscapeView, locoContainer) {
    override val engineLoopSoundName: String = "train/diesel_engine_loop.ogg"
    override val hornSoundName: String = "train/diesel_horn"
    override val hornInterval: Float = 2f
    override val maxVolume: Float = 0.2f
    private val body: DisplayObjectContainer
    private val glass: DisplayObjectContainer
    private val color1: DisplayObjectContainer
    private val color2: DisplayObjectContainer
    private val top: DisplayObjectContainer
    /**
     * These are reused transform buffers, so a tint update writes into existing objects;
     * tempColorTransform holds the night or day glass tint before it is multiplied by the light
     * transform.
     */
    private val bodyColorTransform = ColorUtil.createColorTransform()
    private val lightColorTransform = ColorUtil.createColorTransform()
    private val tempColorTransform = ColorUtil.createColorTransform()

    init {
        val ldef = landscapeView.getPixelRatio()
        // Each cast fails if a child named body or glass is missing from the container, or if
        // color1, color2 or top is missing from body.
        body = locoContainer.getChildByNameOrNull("body") as DisplayObjectContainer
        glass = locoContainer.getChildByNameOrNull("glass") as DisplayObjectContainer
        color1 = body.getChildByNameOrNull("color1") as DisplayObjectContainer
        color2 = body.getChildByNameOrNull("color2") as DisplayObjectContainer
        top = body.getChildByNameOrNull("top") as DisplayObjectContainer
        // Offsets are design units times the pixel ratio: at ratio 2 the van length is 913.4 and
        // the engineer sits at (90, -128).
        vanLength = ldef * 456.7f
        top.setColorLight(0x888888)
        color1.setColorLight(0x95392c)
        color2.alpha = 0.5f
        engineer.autodispose = true
        // Index 0 puts the engineer beneath every other child, so the body and glass draw over
        // him.
        locoContainer.addChildAt(engineer, 0)
        engineer.x = (45 * ldef)
        engineer.y = (-64 * ldef)
        headlight.x = (17 * ldef)
        headlight.y = (-47 * ldef)
        headlight.name = "head_light"
        headlight.hitRect = Rect2(0f, 0f, 0f, 0f)
        locoContainer.addChild(headlight)
    }

    override fun updateColorTransform() {
        // Without a stage the context and projector are not read, and the previous tint stays.
        if (stage == null) return

        // Depth divided by zoom selects the tint, e.g. worldZ 300 at zoom 1.5 gives 200.
        val n = worldZ / landscapeView.projector.zoom
        context.findColorTransform(bodyColorTransform, n)
        body.setColorTransform(bodyColorTransform)

        context.findColorTransform(lightColorTransform, n, "light")
        val ocd = glass.requestColorTransform()
        // At night a fixed color is added at 0.5; by day the glass is mixed toward another fixed
        // color at 0.8; either way the result is multiplied by the light transform into ocd.
        if (context.sky.isNight()) {
            ColorUtil.addColor(tempColorTransform, 0x8c7f41, 0.5f)
            ColorUtil.multiply(tempColorTransform, lightColorTransform, ocd)
        } else {
            ColorUtil.mixColor(tempColorTransform, 0x73898c, 0.8f)
            ColorUtil.multiply(tempColorTransform, lightColorTransform, ocd)
        }

        // The request and apply calls bracket the write into ocd.
        glass.applyColorTransform()
        headlight.isVisible = context.sky.isNight()
        // The headlight is tinted with the "light" transform only when it is shown.
        if (headlight.isVisible) {
            val cd = headlight.requestColorTransform()
            context.findColorTransform(cd, n, "light")
            headlight.applyColorTransform()
        }
    }
}
