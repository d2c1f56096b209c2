/*
 * Runs another script as a sub-script of the arena script and finishes when that script does,
 * calling the optional callback first. finish2 unsubscribes and, if the sub-script is still
 * running, finishes it when the arena script has finished and cancels it otherwise.
 */
package yo.lib.mp.gl.landscape.arena.command

import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaScript

internal class RunScriptCommand(private val script: Script, private val callback: ((Script) -> Unit)? = null) : Command() {
    override val name3 = "runScript, script=${if (script is ArenaScript) script.scriptId ?: script else script}"

    override fun prepare() {
        super.prepare()
        if (script is ArenaScript && !script.isPrepared()) {
            script.prepare()
        }
    }

    override fun setup() {
        (script as? ArenaScript)?.setPrepared(prepared)
        script.onFinishSignal.subscribe(::onScriptFinish)
        state2.runSubScript(script)
    }

    override fun finish2() {
        script.onFinishSignal.unsubscribe(::onScriptFinish)
        if (script.isRunning) {
            if (state2.isFinished) {
                script.finish()
            } else {
                script.cancel()
            }
        }
        super.finish2()
    }

    private fun onScriptFinish(script: Script) {
        callback?.invoke(this.script)
        finish2()
    }
}
