package yo.nativeland.shared.town.waitarea

import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.ManScript

/**
 * Script of the man at wait spot
 */
class WaitSpotScript(man: BaseMan, private val spot: WaitSpot) : ManScript(man) {
    /**
     * A man reaching the spot waits there and then walks out.
     */
    override fun doStart() {
        runSubScript(WalkOutScript(spot.getArea(), man))
    }
}
