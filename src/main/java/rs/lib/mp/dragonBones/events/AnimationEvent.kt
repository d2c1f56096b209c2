/*
 * Event that carries the AnimationState it concerns and reads the animation name from that state.
 */
package rs.lib.mp.dragonBones.events

import rs.core.event.Event
import rs.lib.mp.dragonBones.animation.AnimationState

class AnimationEvent : Event {
	/**
	 * Must be assigned before animationName is read. Otherwise the lateinit access throws.
	 */
	lateinit var animationState: AnimationState

	constructor(type: String) : super(type) {}

	/**
	 * The name of the animation.
	 */
	val animationName: String
		get() = checkNotNull(animationState.getName())

	companion object
}
