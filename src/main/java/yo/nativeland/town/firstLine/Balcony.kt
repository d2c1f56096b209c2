/*
 * Shows one man at a time on a balcony at random intervals. doInit creates a timer whose finish
 * calls onSpawnEvent, and doAttach starts the cycle through scheduleSpawn. spawnBalcony takes a
 * man from the town's street life, places him at fixed scaled screen coordinates and runs a
 * ScriptedCreatureBehavior on him. When that script finishes, spawnListener disposes him, clears
 * activeBalcony and schedules the next visit, so the timer only runs while no man is out.
 */
package yo.nativeland.town.firstLine

import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.severe
import rs.lib.mp.script.Script
import rs.lib.mp.script.TimerScript
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.ScriptedCreatureBehavior
import yo.nativeland.shared.town.street.StreetLife
import yo.nativeland.town.NativeLandTown

class Balcony : LandscapePart() {
    private var activeBalcony: BaseMan? = null
    private lateinit var spawnScript: TimerScript
    private val spawnListener =  object: ObjectEventListener<Script> {
        override fun onEvent(value: Script) {
            // The listener is added to every new script, so it unhooks itself from the one that
            // has finished.
            value.onFinishSignal.remove(this)
            if (activeBalcony !=null && !(activeBalcony?.isDisposed ?: true)) {
                activeBalcony?.dispose()
            }
            activeBalcony = null
            scheduleSpawn()
        }
    }

    private fun createBalcony(): BaseMan {
        val landscape = getLandscape() as NativeLandTown
        val menController = landscape.streetLife.menController
        return menController.createMan(1)
    }

    private fun spawnNow() {
        spawnBalcony()
    }

    private fun onSpawnEvent(script: Script) {
        // A cancelled timer still reports its finish; spawning then would bypass scheduleSpawn's
        // checks.
        if (script.isCancelled) {
            return
        }
        spawnBalcony()
        // activeBalcony is now set, so this only stops the timer; the next delay starts from the
        // listener.
        scheduleSpawn()
    }

    /**
     * Starts balcony appearance script
     */
    private fun spawnBalcony() {
        if (activeBalcony != null) {
            // Reachable through the "r" special event while a man is still out.
            severe("Balcony.spawn(), Balcony is busy")
            return
        }
        val myLandscape = getVectorScale()
        val balcony = createBalcony()
        val homeX = (40 * myLandscape).toInt()
        balcony.projector = null
        balcony.screenX = homeX.toFloat()
        balcony.setScreenY(209 * myLandscape)
        balcony.scale = (balcony.scale * 0.9).toFloat()
        balcony.isZOrderUpdateEnabled = false
        // Index 0 places the man beneath the container's other children.
        getContainer().addChildAt(balcony, 0)
        activeBalcony = balcony
        val script = ScriptedCreatureBehavior(balcony)
        // The script gets the home x, for example 40 × 2 = 80 at a vector scale of 2, and a start
        // value of 10 × scale.
        script.finalType = homeX
        script.initialType = (10 * myLandscape).toInt()
        script.onFinishSignal.add(this.spawnListener)
        balcony.runScript(script)
    }

    private fun scheduleSpawn() {
        val hasActor = StreetLife.isUseMans
        if (hasActor
            && activeBalcony == null
            && isPlay()
        ) {
            // Cancelling first lets the new random delay replace any pending one.
            if (spawnScript.isRunning) {
                spawnScript.cancel()
            }
            // A delay between 1000 and 600000, passed to the timer as a whole number.
            val delay = RandomUtils.randomFloat(SPAWN_DELAY)
            spawnScript.delay = delay.toLong()
            spawnScript.start()
        } else {
            if (spawnScript.isRunning) {
                spawnScript.cancel()
            }
        }
    }

    override fun doDetach() {
        if (spawnScript.isRunning) {
            spawnScript.cancel()
        }
        if (activeBalcony != null) {
            activeBalcony?.dispose()
        }
        activeBalcony = null
    }

    override fun onDispose() {
        // spawnScript is lateinit and assigned only in doInit, so touching it earlier would throw.
        if (!isInitialized) {
            return
        }
        // Dropping the callback stops a late timer finish from calling onSpawnEvent after
        // disposal.
        spawnScript.onFinishCallback = null
    }

    override fun doSpecialEvent(key: String?): Boolean {
        if ("r" == key) {
            spawnNow()
            return true
        }
        return false
    }

    override fun doInit() {
        spawnScript = TimerScript()
        spawnScript.ticker = getContext().renderer.ticker
        spawnScript.onFinishCallback = ::onSpawnEvent
    }

    override fun doAttach() {
        scheduleSpawn()
    }

    companion object {
        private val SPAWN_DELAY = FloatRange(1000f, 600000f)
    }
}
