package yo.nativeland.village.cat

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.log
import rs.core.time.TimeUtil
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.animal.AnimalWalker
import yo.nativeland.village.interactions.FishingCatInteraction

class CatFishing : CatBase("CatFishing"), EventDispatcher.Listener<EventDispatcher.Event> {
    private var listening = false

    /**
     * Blocks interaction requests while the cat is busy.
     */
    private var busy = false
    /**
     * Interaction request result collected while handling event dispatch.
     */
    private var interactionResult = 0
    /**
     * Script that answered the interaction request.
     */
    private var interactionTarget: ArenaScript? = null

    /**
     * Listeners are removed in onDetach, and earlier by stopFishing.
     */
    override fun onAttach() {
        eventDispatcher.addListener("interaction_response", this)
        eventDispatcher.addListener("fishing", this)
        eventDispatcher.addListener("fishing_success", this)
    }

    override fun onStart() {
        changePose(AnimalPose.SIT)
        // Listening starts only once the queue reaches this callback, after the sit pose change.
        // Events before that are ignored.
        enqueueCallback {
            this.listening = true
        }
    }

    override fun onDetach() {
        eventDispatcher.removeListener(this)
    }

    override fun onFinish() {
        cat.pose = AnimalPose.STAND
    }

    override fun onEvent(event: EventDispatcher.Event) {
        // Events are dropped until listening starts and while a fishing session has the cat busy.
        if (!listening || busy) return
        when (event.type) {
            "interaction_response" -> {
                // The responder's result arrives in event.delay; requestInteraction treats 1 as
                // accepted.
                interactionResult = event.delay
                interactionTarget = event.source
            }
            "fishing_success" -> {
                log("cat, event: ${event.type}")
                // Pending commands are dropped so the success animation starts immediately.
                commandQueue.clear()
                startCommand(PlayAnimationCommand("grandpa/fisher/fishing_success").apply {
                    resetOnStart = true
                })
            }
        }
    }

    private fun stopFishing() {
        eventDispatcher.removeListener(this)
        changePose(AnimalPose.STAND)
        addCommand(FinishCommand())
    }

    override fun onThinkStep() {
        // Once the fishing event ends, the cat stands up and finishes.
        if (!eventDispatcher.hasActiveEvent("fishing")) {
            stopFishing()
            return
        }
        // A session or interaction runs at most once per 60 s, counted from lastFishingTime. Only
        // startFishingSession sets lastFishingTime.
        if (eventDispatcher.hasActiveEvent("fishing_sleep") &&
            TimeUtil.now() - cat.lastFishingTime > 60 * 1000L
        ) {
            if (Random.nextFloat() < 0.5f) {
                requestInteraction()
            } else {
                startFishingSession()
            }
        } else {
            addPlayAnimation("sit/default")
            addDelay(1000)
        }
    }

    private fun startFishingSession() {
        // busy and the timestamp are set when the queue reaches this callback, not when the
        // session is planned.
        enqueueCallback {
            this.busy = true
            cat.lastFishingTime = TimeUtil.now()
        }
        // go to the bucket, steal a fish and eat it
        addMovingAnimation("grandpa/fisher/to_bucket")
        addMovingAnimation("grandpa/fisher/fishing_steal")
        addMovingAnimation("grandpa/fisher/eat_fish")

        enqueueCallback {
            // After eating, the cat turns to face the opposite direction.
            this.direction2 = AngleUtil.invert(this.direction2)
            cat.pose = AnimalPose.STAND
            busy = false
        }

        // trigger animated idle script
        val idleDispatcher = CatChill()
        idleDispatcher.setChillEnabled(false)
        addScript(idleDispatcher)

        changePose(AnimalPose.STAND)
        addCommand(TurnCommand(this.direction2).apply {
            inPlace = true
        })
        changePose(AnimalPose.SIT)
    }

    private fun requestInteraction(): Boolean {
        // Reset before dispatch. The result is read right after dispatch returns, so only
        // responses delivered during that call count.
        interactionResult = 0
        eventDispatcher.dispatch(
            EventDispatcher.Event(
                "interaction_request",
                this,
                flagMask
            )
        )
        if (interactionResult == 1) {
            // A result of 1 must come with the target set by the same response.
            val t = checkNotNull(interactionTarget)
            addMovingAnimation("grandpa/fisher/to_bucket")
            enqueueCallback {
                aiInteraction = FishingCatInteraction(this, t) }
            return true
        }
        // Nothing is queued on refusal, so a later think step can try again.
        return false
    }

    companion object
}
