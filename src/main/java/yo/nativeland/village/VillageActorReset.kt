package yo.nativeland.village

import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor

/**
 * Clears every animation track and returns the skeleton to its setup pose, so a script forced on
 * the actor starts from a clean state.
 */
fun SkeletonActor.resetAnimation() = clearAllTracks()
