package yo.nativeland.shared.town.street

import rs.core.severe
import rs.lib.mp.script.Script
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.ManDoorScript

class HouseDoorScript(private val location: HouseDoorStreet, man: BaseMan) : Script() {

    var manScript: ManDoorScript = ManDoorScript(man, location)

    private fun onDoorScriptFinish(script: Script) {
        // A cancelled walk releases the door; a parent no longer running does nothing more.
        if (script.isCancelled) {
            location.isActive = false
            return
        }
        if (!this.isRunning) return
        if (this.isStarted) {
            location.isActive = false
        }
        this.finish()
    }

    override fun doFinish() {
        // Cancelling this script also cancels the door walk and releases the door. finish() has
        // already cancelled the walk without calling onDoorScriptFinish.
        if (this.isCancelled) {
            location.isActive = false
            if (manScript.isRunning) manScript.cancel()
        }
    }

    override fun doStart() {
        if (location.isActive) {
            if (manScript.man.direction == 3) {
                severe("DoorScript.doStart(), the door is busy")
            }
        }
        // The door stays busy until the walk finishes or is cancelled.
        location.isActive = true
        this.runSubScript(manScript, ::onDoorScriptFinish)
    }
}
