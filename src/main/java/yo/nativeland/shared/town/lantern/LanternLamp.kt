/*
 * Drives one lamp of a lantern: a physics body that swings it, a ground light mask placed beneath
 * the lantern, and the choice of what is shown in the lamp's place. Each updateVisuals call
 * chooses between the plain lamp, a heart sprite when moment event hour 2 is enabled, and an egg
 * hunt actor when the egg hunt is enabled and validated and an egg is set. It then aims the
 * physics at the shown object and switches the light sprites by sky darkness. reset clears the
 * rotation, the physics state and the ground light.
 */
package yo.nativeland.shared.town.lantern

import kotlin.random.Random
import rs.lib.mp.gl.physics.PhysicsBody
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import yo.lib.mp.gl.landscape.parts.eggHunt.EggHuntActor
import yo.lib.mp.model.landscape.eggHunt.Egg

class LanternLamp(
    private val host: Lantern,
    private var mc: DisplayObjectContainer,
    private val offset: Float
) {
    /**
     * The body starts on the lamp container, and updateVisuals can later retarget it to the heart
     * sprite.
     */
    val physics: PhysicsBody = PhysicsBody(mc)
    private var groundLightMask: DisplayObject? = null
    private var egg: Egg? = null
    private var heartSprite: DisplayObject? = null
    private var eggHuntView: EggHuntActor? = null

    init {
        // The weight lies in [5.6, 8.0): a random factor of 0.7 to 1.0 times 8, so lamps differ in
        // their swing.
        physics.setWeight((Random.nextFloat() * 0.3f + 0.7f) * 8)
        physics.setFriction(0.98f)
        physics.isPlay = true
        addGroundLight()
    }

    /**
     * Positions the mask at the body's x plus half its width plus the offset, so a body at x 10
     * with width 100 and offset 30 puts it at 90; y is the body's height. Throws if the mask, the
     * container's parent or the body is missing.
     */
    private fun addGroundLight() {
        val lightMask = host.findDob("LanternGroundLightMask")
            ?: throw IllegalStateException("Required value was null.")
        lightMask.alpha = 0.3f
        lightMask.name = "ground_light_mask_${mc.name}"
        val parent = mc.parent ?: throw IllegalStateException("Required value was null.")
        val body = parent.getChildByNameOrNull("body")
            ?: throw IllegalStateException("Required value was null.")
        val globalPoint = Point2()
        DisplayUtils.getSize(body, globalPoint)
        val x = body.x + globalPoint.values[0] / 2f + offset
        lightMask.x = x
        lightMask.y = globalPoint.values[1]
        // The mask goes below everything else in the parent
        parent.addChildAt(lightMask, 0)
        groundLightMask = lightMask
    }

    private fun removeGroundLight() {
        val mask = groundLightMask ?: return
        mask.parent?.removeChild(mask)
    }

    fun reset() {
        mc.rotation = 0f
        physics.reset()
        removeGroundLight()
    }

    fun setEgg(egg: Egg?) {
        this.egg = egg
    }

    fun updateVisuals(baseColor: FloatArray, lightColor: FloatArray) {
        val vm = host.getContext()
        val matLight = vm.momentEvent.isHourEnabled(2)
        val egg = egg
        val isEggHunt = vm.eggHuntModel.isEnabled && vm.isValidated && egg != null
        // The object swung by the physics: the lamp itself or the heart replacing it
        var physicObject: DisplayObject = mc
        mc.isVisible = !matLight && !isEggHunt
        if (matLight) {
            // The heart is created once and kept while hour 2 stays enabled, and it is moved to
            // the lamp's position on every call.
            if (heartSprite == null) {
                val heart = host.findDob("HeartLantern")
                    ?: throw IllegalStateException("Required value was null.")
                mc.parent?.addChild(heart)
                heartSprite = heart
            }
            heartSprite?.let {
                it.x = mc.x
                it.y = mc.y
                physicObject = it
            }
        }
        // When hour 2 is no longer enabled, the heart is detached and dropped, so a later enable
        // builds a new one.
        if (heartSprite != null && !matLight) {
            if (heartSprite!!.parent != null) {
                mc.parent?.removeChild(heartSprite!!)
            }
            heartSprite = null
        }
        if (isEggHunt) {
            checkNotNull(egg)
            if (eggHuntView == null) {
                // The actor gets its own container and is positioned by moving that container to 2
                // scaled units below the lamp; the actor is scaled to 0.65 of the vector scale and
                // rotated by pi.
                val view = EggHuntActor(egg, host.getLandscapeView())
                val container = DisplayObjectContainer()
                container.addChild(view)
                mc.parent?.addChild(container)
                view.scale = host.getVectorScale() * 0.65f
                view.rotation = Math.PI.toFloat()
                view.distanceMeters = host.getDistanceMeters()
                eggHuntView = view
            }
            eggHuntView!!.parent!!.x = mc.x
            eggHuntView!!.parent!!.y = mc.y + 2 * host.getVectorScale()
        } else {
            if (eggHuntView != null) {
                if (mc.parent != null) {
                    mc.parent?.removeChild(eggHuntView!!.parent!!)
                }
                eggHuntView = null
            }
        }
        // Only the heart replaces the target, so while the egg is shown the physics still moves
        // the hidden lamp container.
        physics.target = physicObject
        val lightOn = vm.sky.isDark
        val body = mc.getChildByNameOrNull("body")
        val glow = mc.getChildByNameOrNull("glow")
        val lightOnSprite = mc.getChildByNameOrNull("light_on")
            ?: throw IllegalStateException("Required value was null.")
        val lightOffSprite = mc.getChildByNameOrNull("light_off")
            ?: throw IllegalStateException("Required value was null.")
        body ?: throw IllegalStateException("Required value was null.")
        lightOnSprite.isVisible = lightOn
        lightOffSprite.isVisible = !lightOn
        body.setColorTransform(baseColor)
        glow?.isVisible = lightOn
        if (lightOn) {
            lightOnSprite.setColorTransform(lightColor)
            glow?.setColorTransform(lightColor)
        } else {
            lightOffSprite.setColorTransform(baseColor)
        }
        // The ground light is shown only in the dark and never while the heart is displayed.
        groundLightMask?.isVisible = lightOn && !matLight
    }
}
