package yo.nativeland.shared.town.man

import yo.nativeland.shared.town.street.DoorStreet

/**
 * Walks a man through a door: out of it towards the viewer (direction 4) down to depth targetY, or
 * in (direction 3), where the door takes him.
 */
class ManDoorScript(man: BaseMan, private val location: DoorStreet) : ManScript(man) {
    /**
     * The depth the man walks out to.
     */
    var targetY = Float.NaN
    private var targetDirection = 4

    fun setTargetDirection(value: Int) {
        targetDirection = value
    }

    override fun doStart() {
        if (targetDirection == 3) {
            location.onManEnter(man)
            finish()
            return
        }
        man.slot = location
        man.worldX = location.x
        man.worldZ = location.z
        val walk = WalkAction(man)
        walk.setTargetZ(targetY)
        walk.stopped = true
        runSubScript(walk) { finish() }
    }
}
