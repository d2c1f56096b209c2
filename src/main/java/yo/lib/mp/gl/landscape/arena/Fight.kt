/*
 * Couples two arena scripts into a fight. start makes each script the other's observer, runs the
 * subclass hooks, injects thinkingA and thinkingB as their AI and restarts command queues
 * according to StartMode. When a script ends, the fight either finishes or resets only that
 * script, and finish resets both, detaching actors and releasing the AI. With the actor
 * constructor, scriptA and scriptB stay unset until start reads them from the actors, so they must
 * not be touched before then.
 */
package yo.lib.mp.gl.landscape.arena

import rs.core.log
import rs.core.service.CrashReporter
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor

abstract class Fight {
    enum class StartMode { BOTH, A, B, NONE }
    private var actorA: SkeletonActor? = null
    private var actorB: SkeletonActor? = null
    lateinit var scriptA: ArenaScript
    lateinit var scriptB: ArenaScript

    var isStarted = false
        private set

    var finished = false
        private set

    var cancelled = false
        private set

    private var startMode = StartMode.BOTH

    protected open fun onStart() {

    }

    /** Runs once when the fight finishes, before both scripts are let go. */
    protected open fun doFinish() {
    }

    protected open fun onPrepare() {

    }

    constructor(actorA: SkeletonActor, actorB: SkeletonActor, startNow: StartMode) {
        this.actorA = actorA
        this.actorB = actorB
        this.startMode = startNow
    }

    constructor(scriptA: ArenaScript, scriptB: ArenaScript, startNow: StartMode) {
        this.scriptA = scriptA
        this.scriptB = scriptB
        this.startMode = startNow
    }

    open fun finish() {
        // finish may run only once; a second call throws IllegalStateException.
        check(!finished)
        finished = true
        doFinish()
        resetScript(scriptA)
        resetScript(scriptB)
    }

    private fun resetScript(a: ArenaScript) {
        // Clears pseudoZ to NaN and detaches the actor. When releaseAi returns true for the
        // thinking function injected for this side, it cancels the queue and resumes it if
        // resumeOnCancel is set. Clearing observers unlinks the script from its opponent.
        a.arenaActor.pseudoZ = Float.NaN
        if (a.arenaActor.isAttached()) {
            a.arenaActor.removeFromParent()
        }
        if (a.releaseAi(if (a == scriptA) this::thinkingA else this::thinkingB)) {
            a.commandQueue.cancel()
            if (a.resumeOnCancel) a.commandQueue.resume()
        }
        a.observers.clear()
    }

    private var joinedParts = 0

    /**
     * One side of the fight run as a script of its own (HumanPartScript in the debug scenes). A
     * part that waits for its partner starts the fight only once both parts have joined; one that
     * doesn't starts it at once.
     */
    open inner class Part(val sideA: Boolean) {
        fun join(waitForPartner: Boolean) {
            // Example with two waiting parts: the first join makes the count 1 and does nothing,
            // and the second makes it 2 and starts. A part that doesn't wait starts at once, and
            // joins after the start only raise the count.
            joinedParts++
            if (!isStarted && (!waitForPartner || joinedParts >= 2)) start()
        }
    }

    abstract fun thinkingA(a: ArenaScript)

    abstract fun thinkingB(a: ArenaScript)

    /**
     * A cancelled script A marks the fight cancelled and finishes it, while a normal end resets
     * only script A.
     */
    private fun onScriptAEnd(event: Script) {
        if (scriptA.isCancelled) cancelled = true
        if (!finished) if (scriptA.isCancelled) finish() else resetScript(scriptA)
    }

    /**
     * Script B's end finishes the fight when the fight is marked cancelled, whichever script set
     * the flag; otherwise it resets only script B.
     */
    private fun onScriptBEnd(event: Script) {
        if (scriptB.isCancelled) cancelled = true
        if (!finished) if (cancelled) finish() else resetScript(scriptB)
    }

    fun start() {
        // start itself does not check isStarted, so only Part.join guards against starting twice.
        isStarted = true
        if (actorA != null && actorB != null){
            scriptA = actorA!!.script as ArenaScript
            scriptB = actorB!!.script as ArenaScript
        }
        // Clearing first leaves each script observing exactly the other.
        scriptA.observers.clear()
        scriptB.observers.clear()
        scriptA.observers.add(scriptB)
        scriptB.observers.add(scriptA)
        onStart()
        onPrepare()

        log("a.injectAI(), a.id=" + scriptA.scriptId)
        log("b.injectAI(), b.id=" + scriptB.scriptId)
        // A script id containing goTarget aborts the start: both ids and actor activities go to
        // CrashReporter, then IllegalStateException is thrown before any AI is injected.
        if (scriptA.scriptId.contains("goTarget") || scriptB.scriptId.contains("goTarget")){
            CrashReporter.setString("a.id", scriptA.scriptId)
            CrashReporter.setString("b.id", scriptB.scriptId)
            CrashReporter.setString("a.activity", scriptA.arenaActor.activity)
            CrashReporter.setString("b.activity", scriptB.arenaActor.activity)
            throw IllegalStateException("Unexpected script")
        }

        scriptA.injectAI(this, this::thinkingA)
        scriptB.injectAI(this, this::thinkingB)
        scriptA.onFinishSignal.add { onScriptAEnd(it) }
        scriptB.onFinishSignal.add { onScriptBEnd(it) }
        // Cancelling before resuming restarts the chosen queues, and NONE leaves both queues as
        // they are.
        when (startMode) {
            StartMode.BOTH -> {
                scriptA.commandQueue.cancel()
                scriptB.commandQueue.cancel()
                scriptA.commandQueue.resume()
                scriptB.commandQueue.resume()
            }
            StartMode.A -> {
                scriptA.commandQueue.cancel()
                scriptA.commandQueue.resume()
            }
            StartMode.B -> {
                scriptB.commandQueue.cancel()
                scriptB.commandQueue.resume()
            }
            StartMode.NONE -> {
            }
        }
    }
}
