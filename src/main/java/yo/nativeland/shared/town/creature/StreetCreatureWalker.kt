package yo.nativeland.shared.town.creature

import yo.lib.mp.gl.landscape.parts.creature.WalkBehavior
import yo.nativeland.shared.town.street.RandomStreet

class StreetCreatureWalker(creature: StreetCreature, private val street: RandomStreet) :
    WalkBehavior(creature) {
    private var side = 0
    @JvmField
    var exitAllowed = true

    fun setSide(value: Int) {
        side = value
    }

    override fun doFinish() {
        super.doFinish()
        creature.controlled = false
        // Exit only when the walk ended idle, a side is set and exiting is allowed. Control is
        // released in every case.
        if (!isCancelled) {
            if (side != 0 && exitAllowed) {
                creature.exited()
            }
        }
    }

    override fun doStart() {
        creature.controlled = true
        // side 0 is picked from the creature's direction
        if (side == 0) {
            side = if (creature.direction == 2) 2 else 1
        }
        // The target lies half the creature's width beyond x1 or x2, so it walks fully past the
        // street end. It is set before super.doStart.
        if (side == 1) {
            targetX = street.x1 - creature.width / 2
        } else if (side == 2) {
            targetX = street.x2 + creature.width / 2
        }

        super.doStart()

    }

}
