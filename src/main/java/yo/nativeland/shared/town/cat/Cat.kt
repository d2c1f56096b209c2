/*
 * Creates a tappable cat creature. It names itself from a shared instance counter, attaches a cat
 * armature body with a single sound, and on each tick advances that body before the base tick. A
 * tap plays a sound and redirects the cat when its script is a CatBrowseScript.
 */
package yo.nativeland.shared.town.cat

import rs.core.FloatRange
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.parts.creature.Creature
import yo.nativeland.shared.town.creature.StreetCreature
import yo.nativeland.shared.town.creature.StreetCreatureContext

class Cat(context: StreetCreatureContext) : StreetCreature(context) {
    val body2: CatBody
        get() = (body as CatBody)

    companion object {
        // CatBrowseScript multiplies these bounds by the creature speed to place walk targets.
        @JvmField
        val walkRange = FloatRange(0.02f, 0.12f)
    }

    init {
        // set default name
        name = "cat-" + Creature.instanceCount
        Creature.instanceCount++
        val factory = context.armatureFactoryCollection.getFactory("cat")
        attachBody(CatBody(this, factory))
        sounds = arrayOf("cat-01")
    }

    fun randomizeColor() {
        body2.pickRandomPalette()
    }

    override fun doAdded() {
        super.doAdded()
        setDimensions(DeviceInfo.getDensity() * 10, DeviceInfo.getDensity() * 10)
    }

    override fun doTap(event: TouchEvent) {
        playRandomSound()
        val script = script
        if (script is CatBrowseScript) {
            script.goToTapPoint()
        } else {
            // Any other script type only logs, and the cat does not move.
            severe("Cat.onMouseDown() Not a browse script")
        }
    }

    override fun tick(dt: Long) {
        if (this.isDisposed) return
        if (body.enabled) {
            body.advanceTime(dt)
        }
        super.tick(dt)
    }
}
