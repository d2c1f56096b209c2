/*
 * Runs the dog's stay beside a seated villager. The dog sits and lies down, then on each think
 * step asks over the event dispatcher whether the villager will pet it. A positive answer starts a
 * PetDogInteraction; otherwise the dog idles for 10 to 19 seconds. After 30 elapsed seconds it
 * stands up and finishes. doFinish stamps lastInteractionTime, which DogRoam compares against a
 * random gap before it offers another bench visit.
 */
package yo.nativeland.village.dog

import rs.core.time.TimeUtil
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.DelayCommand
import yo.nativeland.village.ElderVillager
import yo.nativeland.village.interactions.PetDogInteraction

class DogHumanInteraction(
    val human: ElderVillager) : DogBase(), EventDispatcher.Listener {

    /** The villager the dog goes to, as the bench scripts name it. */
    val human1: ElderVillager
        get() = human

    /**
     * onEvent fills this from the response's delay field; requestInteraction treats 1 as
     * acceptance.
     */
    private var interactionResult: Int = 0

    private var target: ArenaScript? = null

    protected override fun doStart() {
        eventDispatcher.addListener("interaction_response", this)
        super.doStart()
        addPlayAnimation("pose_change/stand_to_sit")
        addPlayAnimation("pose_change/sit_to_lie")
        // Adds a random pause of 0 to 4 whole seconds after the animations; nextInt's upper bound
        // is exclusive.
        addDelay(random.nextInt(0, 5) * 1000L)
    }

    protected override fun doFinish() {
        dog.lastInteractionTime = TimeUtil.now()
        eventDispatcher.removeListener("interaction_response", this)
        super.doFinish()
    }

    private fun requestInteraction(): Boolean {
        // The reset means only a response handled before dispatch returns can count. A later
        // response is overwritten by the next request.
        interactionResult = 0
        eventDispatcher.dispatch(EventDispatcher.Event("interaction_request", this, flagMask))
        if (interactionResult == 1) {
            // checkNotNull throws IllegalStateException if an accepting response came with no
            // source.
            aiInteraction = PetDogInteraction(this, checkNotNull(target), human)
        }
        return aiInteraction != null
    }

    override fun onEvent(o: Any) {
        val event = o as EventDispatcher.Event
        landscapeView.renderer.threadController.checkThread()
        if (event.type == "interaction_response") {
            interactionResult = event.delay
            target = event.source
        }
    }

    protected override fun onAiDetached() {
        scheduleNextIdle()
    }

    private fun scheduleNextIdle() {
        // nextLong's exclusive bound gives 10 to 19 seconds, which is converted to milliseconds.
        addCommand(DelayCommand(random.nextLong(10L, 20L) * 1000L))
    }

    protected override fun onThinkStep() {
        val idleSeconds = 30f
        if (elapsedSeconds >= idleSeconds) {
            addPlayAnimation("pose_change/lie_to_sit")
            addPlayAnimation("pose_change/sit_to_stand")
            addCommand(FinishCommand())
            return
        }
        if (requestInteraction()) {
            return
        }
        scheduleNextIdle()
    }


    companion object {

    }
}
