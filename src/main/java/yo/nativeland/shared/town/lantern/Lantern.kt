/*
 * Builds one lantern from its named children by wrapping the left and right lamp containers in
 * LanternLamp objects that swing in the wind and recolor with the scene. doAttach creates the
 * lamps, passes the egg to the right lamp, then applies wind and colors. doContextChange recolors
 * only on day, light or full changes. The parent Lanterns group calls updateWind when its wind
 * changes, and the parent must be a Lanterns instance because the wind force is read from it.
 */
package yo.nativeland.shared.town.lantern

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.landscape.eggHunt.Egg

class Lantern(scale: Float, path: String) : LandscapePart(path) {
    var egg: Egg? = null
    private lateinit var leftLamp: LanternLamp
    private lateinit var rightLamp: LanternLamp
    private lateinit var body: TextureBitmap
    private val baseColor: FloatArray = ColorUtil.createColorTransform()
    private val lightColor: FloatArray = ColorUtil.createColorTransform()

    init {
        setScale(scale)
    }

    override fun doAttach() {
        val view = getContainer()
        view.isInteractive = false
        // Each lamp's ground light sits 30 vector-scaled units to one side of the body's center,
        // with the negative offset going to the left lamp.
        val offset = 30f * getVectorScale()
        val leftContainer = view.getChildByName("leftLamp") as DisplayObjectContainer
        val rightContainer = view.getChildByName("rightLamp") as DisplayObjectContainer
        leftLamp = LanternLamp(this, leftContainer, -offset)
        rightLamp = LanternLamp(this, rightContainer, offset)
        body = view.getChildByName("body") as TextureBitmap
        body.isInteractive = false
        // Only the right lamp can be replaced by an egg
        rightLamp.setEgg(egg)
        applyWind()
        applyColors()
    }

    override fun doDetach() {
        leftLamp.reset()
        rightLamp.reset()
    }

    override fun doContextChange(delta: ContextDelta) {
        if (!delta.allChanged && !delta.dayChanged && !delta.lightChanged) return
        applyColors()
    }

    private fun applyColors() {
        val body = getContainer().getChildByNameOrNull("body") as DisplayObject
        getContext().findColorTransform(baseColor, getDistanceMeters())
        getContext().findColorTransform(lightColor, getDistanceMeters(), "light")
        body.setColorTransform(baseColor)
        leftLamp.updateVisuals(baseColor, lightColor)
        rightLamp.updateVisuals(baseColor, lightColor)
    }

    private fun applyWind() {
        // The parent's wind force is negated before it is given to both lamps' physics bodies.
        val force = -(parent as Lanterns).getWindSpeed()
        leftLamp.physics.setWind(force)
        rightLamp.physics.setWind(force)
    }

    fun updateWind() {
        applyWind()
    }
}
