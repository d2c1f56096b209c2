/*
 * Switches an arena actor from its current activity to another gait in two phases. setup finds the
 * transition WalkAnimation stored under the pair of current activity and next gait and plays its
 * animation through the SimpleAnimationCommand base. onComplete fetches the same entry, moves the
 * actor along x by its speed, shows the new gait's default pose and records walk or run as the
 * activity.
 */
package yo.nativeland.village.commands

import rs.core.AngleUtil
import yo.lib.mp.gl.landscape.arena.command.SimpleAnimationCommand
import yo.lib.mp.gl.landscape.arena.walk.WalkAnimation

/**
 * Changes the gait: plays the transition animation, then shifts the actor
 * and sets the default animation of the new gait.
 */
class ChangeGaitCommand(private val nextGaitName: String) : SimpleAnimationCommand() {

    private val commandName: String = "changeGait"

    override val name3: String
        get() {
            return commandName
        }

    override fun setup() {
        val actor = state2.arenaActor
        val activity = actor.currentActivityType
        // When the actor is already in the requested gait, the command finishes without setting
        // animations or calling super.setup.
        if (nextGaitName == activity) {
            finish2()
        } else {
            // Entries are keyed by (current activity, next gait), such as (walk, run), and a value
            // that is not a WalkAnimation makes the cast throw.
            val walkAnimation: WalkAnimation = actor.extraProperties.getValue(Pair<String, String>(activity, nextGaitName)) as WalkAnimation
            val name = walkAnimation.animName
            var animationNames = listOf(name)
            if (!actor.spineObject.state.hasAnimation(name)) throw IllegalArgumentException("Failed requirement.")
            this.animations = animationNames
            super.setup()
        }
    }

    override fun onComplete() {
        val actor = state2.arenaActor
        val activity = actor.currentActivityType
        // currentActivityType is read again here, so it must still match the value seen in setup
        // for the same entry to be found.
        val walkAnimation: WalkAnimation = actor.extraProperties.getValue(Pair<String, String>(activity, nextGaitName)) as WalkAnimation

        val speed = walkAnimation.speed
        val direction = actor.direction
        var worldX = actor.worldX
        // With speed 30 and a directionX of -1, the actor's worldX drops by 30.
        worldX += AngleUtil.directionX(direction) * speed
        actor.worldX = worldX

        val defaultState = nextGaitName + "/default"
        if (!actor.spineObject.state.hasAnimation(defaultState)) {
            throw IllegalArgumentException("Failed requirement.")
        }
        actor.setAnimationFrame(defaultState)

        // apply immediately
        actor.spineObject.update(0f)

        // Only walk and run are written back, and any other gait name leaves activityType
        // unchanged.
        if (nextGaitName == "walk") {
            actor.activityType = "walk"
        } else if (nextGaitName == "run") {
            actor.activityType = "run"
        }
    }

}
