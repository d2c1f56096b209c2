/*
 * Seats grandma on her bench for a limited time and lets other village scripts ask her for
 * interactions through the shared event dispatcher. Entering queues the sitting-down animation,
 * subscribes to six event types, registers a grandpa approach and publishes a persistent
 * "grandma_bench" event, and doFinish undoes each of these. Each think step queues another idle,
 * or bench/end once elapsedSeconds passes maxElapsedSeconds. Idle commands send interaction
 * requests until two have been accepted, and an accepted GrandpaBench response becomes
 * aiInteraction, which the next think step finishes and clears. GrandmaActor is the lazily built
 * controller, and its createScript returns this same script.
 */
package yo.nativeland.village.grandma

import rs.core.CoreConfig
import rs.core.mpLog
import rs.core.service.CrashReporter
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.Fight
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.ElderVillager
import yo.nativeland.village.cat.CatGrandmaPet
import yo.nativeland.village.dog.DogHumanInteraction
import yo.nativeland.village.grandpa.GrandpaArtist
import yo.nativeland.village.grandpa.GrandpaBench
import yo.nativeland.village.human.HumanActor
import yo.nativeland.village.interactions.GrandpaBenchSleepInteraction
import yo.nativeland.village.interactions.GrandpaGrandmaBenchInteraction

class GrandmaBenchScript : GrandmaBase("grandma_bench"), EventDispatcher.Listener {
    /**
     * These names are never treated as direct animations in isDirectAnimation. wakeUpAnims lives
     * in the companion so that it exists before this initializer spreads it in.
     */
    private val animNames = arrayOf(
        "bench/start", "bench/end",
        "bench/idle",
        *wakeUpAnims,
        "monalisa/start", "monalisa/idle", "monalisa/reaction",
        "bench/sleep_start", "bench/sleep_idle", "bench/sleep_finish",
        "bench/pet_dog",
    )
    /**
     * Latches true once the time limit passes. From then on, think steps only queue bench/end and
     * canInteract refuses every request.
     */
    private var timeExpired = false
    /**
     * Counts accepted GrandpaBench responses. BenchActionCommand stops sending requests once this
     * reaches 2.
     */
    private var interactionCount = 0
    private val grandmaLazy = lazy { GrandmaActor() }

    override fun getController(): ArenaTarget
        = grandmaLazy.value

    private fun canInteract(): Boolean {
        // True only while grandma is shown, time has not run out and no interaction is pending.
        // Dog and cat requests are answered with 1 or 0 from this.
        return grandma.isShown && !timeExpired && aiInteraction == null
    }

    override fun onEvent(event: Any) {
        // Any payload that is not an EventDispatcher.Event fails this cast with a
        // ClassCastException.
        handleEvent(event as EventDispatcher.Event)
    }

    override fun onEnterHook() {
        cmdTransition.setEnabled(false)
        avoidedActors.add(villageArena.grandma)
        addCommand(BenchActionCommand("bench/start"))
        eventDispatcher.addListener("appear", this)
        eventDispatcher.addListener("disappear", this)
        eventDispatcher.addListener("dog_bark", this)
        eventDispatcher.addListener("beware_road", this)
        eventDispatcher.addListener("interaction_request", this)
        eventDispatcher.addListener("interaction_response", this)
        addApproach(ArenaScript.ApproachData("grandpa", null, 100f))
        // The event is published as persistent and removed by its type in doFinish, so these two
        // calls must stay paired.
        eventDispatcher.dispatch(EventDispatcher.Event("grandma_bench", this, isPersistent = true))
    }

    override fun doFinish() {
        super.doFinish()
        mpLog("ScriptGrandmaBench.doFinish()")
        // Both removals mirror onEnterHook. Without them, the finished script would keep receiving
        // events.
        eventDispatcher.removeListenerEverywhere(this)
        eventDispatcher.removePersistent("grandma_bench")
    }

    override fun getRotationAnim(walkAnim: String, left: Boolean): String? {
        // Turning left on bench start or end uses rotation/0, and turning right returns null.
        // Every other animation uses the base rule.
        if (walkAnim == "bench/start" || walkAnim == "bench/end") {
            return if (left) "rotation/0" else null
        }
        return super.getRotationAnim(walkAnim, left)
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Blending out of bench/end always takes a fixed 0.25, whatever animation comes next.
        if (cur == "bench/end") return 0.25f
        return super.getMixDuration(cur, next)
    }

    override fun onThinkStep() {
        // A hidden grandma is an error. With throwOnError set it throws; otherwise it is reported
        // and she is shown again so the scene can continue.
        if (!grandma.isShown) {
            val ex = IllegalStateException("Grandma is not spawned unexpectedly")
            if (CoreConfig.throwOnError) throw ex
            CrashReporter.recordException(ex)
            grandma.showActor()
        }
        // An interaction chosen in handleEvent since the previous step is finished here if it is
        // still running, then dropped.
        if (aiInteraction?.finished == false) aiInteraction?.finish()
        aiInteraction = null
        // Outside debug the limit is 180, so elapsedSeconds of 181 sets the latch. That step and
        // every later one queue bench/end and run the queue at once.
        if (elapsedSeconds > maxElapsedSeconds) timeExpired = true
        if (timeExpired) {
            addCommand(BenchActionCommand("bench/end"))
            commandQueue.processQueue()
        } else {
            addCommand(BenchActionCommand("bench/idle"))
        }
    }

    override fun onApproach(data: ArenaScript.ApproachData) {
        // Throws if the approach arrives without a cached actor. Only grandpa is looked at.
        val target = checkNotNull(data.cachedActor)
        if (target.name == "grandpa") lookAtTarget(target)
    }

    private fun lookAtTarget(actor: Actor) {
        // The head turns only while track 0 is sitting down or idling, not during the sleep,
        // monalisa or wake-up animations.
        if (arenaActor.trackNames[0] in listOf("bench/start", "bench/idle")) {
            human.setHeadVariation(HumanActor.HeadVariation.TARGET, actor, 8000)
        }
    }

    /** 1 sets grandma's bench scene up in place, as a stage still does (flag 1, read by hasFlag). */
    var mode: Int
        get() = flagMask
        set(value) {
            flagMask = value
        }

    override fun isDirectAnimation(baseAnim: String): Boolean {
        if (baseAnim in animNames || baseAnim.startsWith("cat/pet")) return false
        return super.isDirectAnimation(baseAnim)
    }

    override fun interrupt() {
        super.interrupt()
        mpLog("ScriptGrandmaBench.requestFinish()")
    }

    fun handleEvent(event: EventDispatcher.Event) {
        mpLog("===" + actor.name + ".onEvent(" + event.type + ")")
        when (event.type) {
            "appear" -> {
                // A tractor appearing draws grandma's head to it, with no extra argument.
                val actor = checkNotNull(event.source).actor
                if (actor.name == "tractor") {
                    human.setHeadVariation(HumanActor.HeadVariation.TARGET, actor)
                }
            }

            "disappear" -> {
                val actor = checkNotNull(event.source).actor
                // Resets to random only if the tractor is still her head target, so a newer target
                // is kept.
                if (actor.name == "tractor" && human.headTarget == actor) {
                    human.setHeadVariation(HumanActor.HeadVariation.RANDOM)
                }
            }

            "beware_road", "dog_bark" -> {
                // Throws if the event carries no source actor.
                val actor = checkNotNull(event.source?.actor)
                lookAtTarget(actor)
            }

            "interaction_request" -> {
                mpLog("ScriptGrandmaBench, interaction-request...")
                val source = checkNotNull(event.source)
                // Artists are always accepted. Dog interactions are answered only when meant for
                // grandma, and cat petting by canInteract. Any other source gets no answer.
                if (source is GrandpaArtist) {
                    mpLog("ScriptGrandmaBench, interaction-request artist")
                    eventDispatcher.dispatch(EventDispatcher.Event("interaction_response", this, 1))
                } else if (source is DogHumanInteraction && source.human == ElderVillager.GRANDMA) {
                    mpLog("ScriptGrandmaBench, interaction-request dog")
                    eventDispatcher.dispatch(
                        EventDispatcher.Event(
                            "interaction_response",
                            this,
                            if (canInteract()) 1 else 0
                        )
                    )
                } else if (source is CatGrandmaPet) {
                    mpLog("ScriptGrandmaBench, interaction-request cat")
                    eventDispatcher.dispatch(
                        EventDispatcher.Event(
                            "interaction_response",
                            this,
                            if (canInteract()) 1 else 0
                        )
                    )
                }
            }

            "interaction_response" -> {
                val interaction = checkNotNull(event.source)
                // Only a GrandpaBench response carrying 1 counts. Each one picks a talk or a sleep
                // interaction with equal odds, and both start with StartMode.BOTH.
                if (interaction is GrandpaBench && event.delay == 1) {
                    interactionCount++
                    aiInteraction =
                        if (random.nextInt(2) == 0) GrandpaGrandmaBenchInteraction(interaction, this, Fight.StartMode.BOTH)
                        else GrandpaBenchSleepInteraction(interaction, this, Fight.StartMode.BOTH)
                }
            }
        }
    }

    /**
     * Plays one non-looping animation on track 0 and holds the queue until that track ends,
     * avoiding overlaps in the meantime.
     */
    inner class BenchActionCommand(actionName: String) : Command() {
        private val animName = actionName

        override val name3: String
            get() = "action"

        override fun setup() {
            animationTracks.playAnimation(0, animName, false)
            // Only idle commands send requests, and only while interactionCount is below 2.
            // flagMask goes along as the event value.
            if (animName == "bench/idle" && interactionCount < 2) {
                eventDispatcher.dispatch(EventDispatcher.Event("interaction_request", this@GrandmaBenchScript, flagMask))
            }
        }

        override fun update2(dt: Float) {
            avoidOverlaps(dt)
            waitForTrack(0, dt)
        }
    }

    inner class GrandmaActor : BaseVillageActivity() {
        override fun createScript(): Script
            = this@GrandmaBenchScript

        init {
            priority = 34
            // The target is the bench controller's pick for this script's actor, read only when
            // the lazy controller is first built.
            target = this@GrandmaBenchScript.villageArena.benchController.findTarget(this@GrandmaBenchScript.actor)
            radius = 65f
            capacity = 1
            autoStart = true
        }
    }

    companion object {
        /**
         * 10 seconds in debug builds, otherwise 180 seconds, compared against elapsedSeconds in
         * onThinkStep.
         */
        private val maxElapsedSeconds: Float = (if (CoreConfig.debug) 10 else 60 * 3).toFloat()
        val wakeUpAnims = arrayOf(
            "bench/wake_up_grandpa",
            "bench/wake_up_grandpa2",
            "bench/wake_up_grandpa3",
            "bench/wake_up_grandpa4"
        )
    }
}
