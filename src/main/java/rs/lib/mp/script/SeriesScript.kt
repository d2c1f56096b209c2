package rs.lib.mp.script

/**
 * Runs its scripts one after another, each started when the one before has finished. It finishes
 * after the last; if one is cancelled, the series is cancelled and the rest never start.
 */
open class SeriesScript : Script() {

    private val scripts = ArrayList<Script>()
    private var index = 0

    fun add(script: Script) {
        scripts.add(script)
    }

    fun getScriptCount(): Int = scripts.size

    override fun doStart() {
        index = 0
        next()
    }

    private fun next() {
        if (!isRunning) return
        if (index >= scripts.size) {
            finish()
            return
        }
        attachChild(scripts[index++]) { finished ->
            if (finished.isCancelled) cancel() else next()
        }
    }
}

