package yo.lib.mp.gl.landscape.arena.command

import kotlin.reflect.KClass
import rs.core.event.FunctionSignal
import rs.core.toSign
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.ArenaScript

abstract class Command {
	lateinit var state2: ArenaScript

	var finished = false
		private set
	var prepared = false
	/** Set when the script cancels its queue; the command's finish listeners read it. */
	var isCancelled = false
	val finishEvent = FunctionSignal<Any>()
	abstract val name3: String
	var type: KClass<*> = this::class

	/**
	 * When false, [waitForTrack] keeps waiting for the track to complete even after [prepare].
	 */
	protected var requiresTrackEnd = true
	val creationTrace: Exception = Exception()

	fun start() {
		onStart()
	}

	protected open fun onStart() {}

	/**
	 * Idempotent. Pending queue entries are flushed before finished is set and finishEvent fires,
	 * so listeners run after the flush.
	 */
	open fun finish2() {
		if (finished) {
			return
		}
		state2.commandQueue.flushPending()
		finished = true
		finishEvent.fire(this)
	}

	open fun update2(elapsed: Float) {}

	open fun prepare() {
		prepared = true
	}

	open fun setup() {}

	protected fun moveAndFinishWhen(elapsed: Float, predicate: () -> Boolean) {
		// A NaN rotation skips the movement step, but the predicate is still checked.
		if (!state2.arenaActor.rotation.isNaN()) {
			val direction = state2.direction2.toSign()

			val speed = state2.speedMultiplier
			// A speed at or below 1e-8 counts as stopped and uses a fixed 6f transition instead of
			// cmdTransition.duration.
			var duration = if (speed > 0.00000001f) state2.cmdTransition.duration else 6f
			state2.cmdTransition.update(Point2(direction * speed, 0f), duration, elapsed)
		}

		val isFinished = predicate()
		if (isFinished) {
			finish2()
		}
	}

	protected fun waitForTrack(dl: Int, elapsed: Float, onFinish: () -> Unit = {}) {
		moveAndFinishWhen(elapsed) {
			val entry = state2.arenaActor.animationTracks[dl]
			// Keeps waiting only while the entry exists, is incomplete and has an animation, and
			// either prepare has not run or requiresTrackEnd is false.
			if (entry != null && !entry.isComplete && entry.animationName != null && (!prepared || !requiresTrackEnd)
			) {
				return@moveAndFinishWhen false
			}
			onFinish()
			return@moveAndFinishWhen true
		}
	}
}
