/*
 * Adapts a `CreatureBody` to the `SkeletonBase` contract. `setAnimation` forwards only the
 * animation name to the body and updates it at once. `switchArmature` keeps one "loopComplete"
 * listener attached to the current armature, so the inherited `event` signal fires on each loop
 * completion of whichever armature is active. Flipping is passed straight to the body.
 */
package yo.lib.mp.gl.landscape.parts.skeleton.dragon

import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.dragonBones.Armature
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.parts.creature.CreatureBody
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonBase

class DragonSkeleton(private val container: DisplayObjectContainer, private val armatureBody: CreatureBody): SkeletonBase(container) {

    private var armature: Armature? = null

    private val listener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            event.fire()
        }
    }

    /**
     * `index`, `loop` and `queue` are not used here; looping behaviour is left to the body's own
     * animation setup.
     */
    override fun setAnimation(index: Int, name: String, loop: Boolean, queue: Boolean) {
        armatureBody.playAnimation(name)
        armatureBody.update()
    }

    /**
     * The listener is detached from the previous armature first, otherwise the old one would keep
     * firing `event`; if `getArmature` returns null, no listener is attached until the next
     * switch.
     */
    fun switchArmature(id: String) {
        armature?.removeListener("loopComplete", listener)
        armature = armatureBody.getArmature(id)?.apply {
            addListener("loopComplete", listener)
        }
    }

    fun setFlipped(flipped: Boolean) {
        armatureBody.setFlipped(flipped)
    }
}
