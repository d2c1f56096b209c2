/*
 * Waits for a running script to finish. A null or stopped script ends the wait at once in setup,
 * and finish2 drops the subscription.
 */
package yo.lib.mp.gl.landscape.arena.command

import rs.lib.mp.script.Script

internal class WaitScriptCommand(private val script: Script?) : Command() {
    override val name3 = "waitScript"

    override fun finish2() {
        super.finish2()
        script?.onFinishSignal?.unsubscribe(::onClientFinish)
    }

    override fun setup() {
        if (script == null || !script.isRunning) {
            finish2()
        } else {
            script.onFinishSignal.subscribe(::onClientFinish)
            super.setup()
        }
    }

    private fun onClientFinish(script: Script) {
        finish2()
    }
}
