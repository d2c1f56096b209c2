package yo.nativeland.village.interactions

import yo.lib.mp.gl.landscape.arena.ArenaScript

/**
 * Queues [name] on the script's actor as a looping animation, as the interactions hold a pose
 * (catch, fall, idle) until the next command replaces it.
 */
fun ArenaScript.playAnimationLooped(name: String) = addLoopAnimation(name)
