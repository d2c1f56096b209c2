package yo.nativeland.shared.town.street

import rs.core.severe
import rs.lib.mp.script.Script
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.ManDoorScript

class HouseDoorScript(private val location: HouseDoorStreet, man: BaseMan) : Script() {

    var manScript: ManDoorScript = ManDoorScript(man, location)

    private fun onDoorScriptFinish(script: Script) {
        // A cancelled walk, or a parent no longer running, leaves the busy flag untouched.
        if (script.isCancelled) return
        if (!this.isRunning) return
        if (this.isStarted) {
            location.isActive = false
        }
        this.finish()
    }

    override fun doFinish() {
        // Cancelling this script also cancels the door walk.
        if (this.isCancelled && manScript.isRunning) {
            manScript.cancel()
        }
    }

    override fun doStart() {
        if (location.isActive) {
            if (manScript.man.direction == 3) {
                severe("DoorScript.doStart(), the door is busy")
            }
        }
        // The door stays busy until the walk finishes without cancellation.
        location.isActive = true
        this.runSubScript(manScript, ::onDoorScriptFinish)
    }
}
