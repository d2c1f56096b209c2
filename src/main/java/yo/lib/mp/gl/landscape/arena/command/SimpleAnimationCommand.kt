/*
 * Same constructors as PlayAnimationCommand, except that mixDuration is 0 instead of NaN, so every
 * track request passes mix 0.
 */
package yo.lib.mp.gl.landscape.arena.command

open class SimpleAnimationCommand : PlayAnimationCommand {
	constructor(animName: String, queue: Boolean = false, loop: Boolean = false) : super(
		animName,
		queue,
		loop
	) {
		mixDuration = 0f
	}

	constructor(trackIndex: Int, animName: String, loop: Boolean = false, queue: Boolean = false) : super(
		trackIndex,
		animName,
		loop,
		queue
	) {
		mixDuration = 0f
	}

	constructor() : super() {
		mixDuration = 0f
	}
}
