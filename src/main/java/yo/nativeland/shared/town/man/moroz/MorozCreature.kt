/*
 * Street gentleman variant that faces flipped, has the bell disabled and owns a GiftEmitter. A tap
 * throws a gift burst, and each tick steps the live particles after the base creature's own tick.
 */
package yo.nativeland.shared.town.man.moroz

import rs.lib.mp.pixi.TouchEvent
import yo.nativeland.shared.town.creature.StreetCreatureContext
import yo.nativeland.shared.town.man.Gentleman

class MorozCreature(creatureContext: StreetCreatureContext) : Gentleman(creatureContext) {

    val emitter = GiftEmitter(this)

    init {
        flipped = true
        bellEnabled = false
    }

    fun emitGifts() {
        emitter.emit()
    }

    /**
     * Removes the particle container before base disposal, so it does not stay in the parent.
     */
    override fun doDispose() {
        emitter.removeContainer()
        super.doDispose()
    }

    /**
     * Only forgets the container here, so the next emit builds a new one.
     */
    override fun doExited() {
        super.doExited()
        emitter.resetContainer()
    }

    override fun doTap(e: TouchEvent) {
        super.doTap(e)
        emitGifts()
    }

    /**
     * Reports rain cover only while state is 0.
     */
    fun getHasRainCover(): Boolean {
        return state == 0
    }

    override fun tick(deltaTime: Long) {
        super.tick(deltaTime)
        emitter.updateParticles(deltaTime)
    }
}
