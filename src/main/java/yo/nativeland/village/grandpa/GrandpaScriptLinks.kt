package yo.nativeland.village.grandpa

import rs.lib.mp.gl.actor.Actor
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor

/*
 * The names grandpa's scripts use for the actor a script runs on and for his skeleton.
 */

/** The actor the script drives; set before the script is started (as the horse cart's horse). */
var ArenaScript.target: Actor
    get() = actor
    set(value) {
        actor = value
    }

/** The skeleton actor the script's items (the pig's sled) are attached to: the script's own actor. */
val ArenaScript.attachments: SkeletonActor
    get() = actor as SkeletonActor

/** Back to the skeleton's setup pose: bones and slots as rigged, before a new scene's animations. */
fun SkeletonActor.resetPose() {
    spineObject.skeleton.setToSetupPose()
}
