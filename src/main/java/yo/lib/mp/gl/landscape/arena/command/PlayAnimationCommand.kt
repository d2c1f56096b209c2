/*
 * Plays one or more named animations on a Spine track. setup starts the first name on trackIndex
 * and queues the rest behind it. The entry's listener forwards type 5 events to onEvent, and it
 * finishes the command on types 3 and 4. update2 runs preUpdateAction first, then, depending on
 * the constructor, either polls the track or uses waitForTrack. It can also finish once the actor
 * passes an optional target point.
 */
package yo.lib.mp.gl.landscape.arena.command

import rs.lib.mp.math.Point2
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import kotlin.math.max
import kotlin.math.sqrt

open class PlayAnimationCommand : Command {
	lateinit var animations: List<String>
	var resetOnStart = false
	var target: Point2? = null
	private var keepTrack = false
	var onEntryCreated: ((SpineTrackEntry) -> Unit)? = null
	var preUpdateAction: (() -> Unit)? = null
	var onEvent: ((String) -> Unit)? = null
	var entry: SpineTrackEntry? = null
		private set
	private var useTrackEnd = true
	var mixDuration = Float.NaN
	private var timeScale = Float.NaN
	private var lastPosition =
		Point2(0.0f)

	protected var trackIndex: Int = 0
	private var queue = false
	private var loop = false

	/**
	 * The track-index form finishes by polling animationTracks instead of waitForTrack.
	 */
	constructor(trackIndex: Int, animName: String, loop: Boolean = false, queue: Boolean = false) : this(
		listOf(animName), queue, loop
	) {
		this.trackIndex = trackIndex
		useTrackEnd = false
	}

	constructor(animName: String, queue: Boolean, loop: Boolean) : this(listOf(animName), queue, loop)

	constructor(animName: String, queue: Boolean) : this(listOf(animName), queue, false)

	constructor(animName: String) : this(listOf(animName), false, false)

	constructor() : super() {
		requiresTrackEnd = false
	}

	constructor(animations: List<String>, queue: Boolean, loop: Boolean) : super() {
		requiresTrackEnd = false
		this.animations = animations
		this.queue = queue
		this.loop = loop
	}

	fun completeAnimation() {
		onComplete()
		finish2()
	}

	/**
	 * Called right before the command finishes through [completeAnimation].
	 */
	protected open fun onComplete() {}

	override fun finish2() {
		super.finish2()
		// Dropped after the base finish, so listeners fired by finishEvent can still read entry.
		entry = null
	}

	override val name3: String
		get() = "playAnimation([${animations.joinToString(",")}], queue=${queue}, loop=${loop})"

	override fun update2(elapsed: Float) {
		val preUpdateAction = preUpdateAction
		preUpdateAction?.invoke()
		// A looping command never finishes here or in the listener; some other code must finish
		// it.
		if (loop) return
		if (!useTrackEnd) {
			val entry = state2.arenaActor.animationTracks[trackIndex]

			if (entry == null || entry.isComplete) {
				finish2()
			}
		}
		else {
			this.waitForTrack(trackIndex, elapsed) {
				// Once the track ends, the transition velocity is zeroed so the actor stops
				// drifting.
				val velocity = state2.cmdTransition.velocity
				velocity.values[0] = 0.0f
				velocity.values[1] = 0.0f
				velocity.values[2] = 0.0f
			}
			val target = target
			if (target != null) {
				// dp is how far the current position has advanced along the segment from
				// lastPosition to target, as a fraction of its length, in image space. For
				// example, (0,0)→(10,0) with current (10.5,3) gives len 10 and dp 1.05, which
				// completes the command. A target at the start (len near 0) completes at once.
				val v1 =
					state2.toImageSpace2(target) - state2.toImageSpace2(lastPosition)
				val vt =
					state2.toImageSpace2(state2.positionRelativeToOrigin) - state2.toImageSpace2(lastPosition)
				val len = sqrt(v1.values[0] * v1.values[0] + v1.values[1] * v1.values[1])
				val n1 = v1.div(len)
				val dp = (n1.values[0] * vt.values[0] + n1.values[1] * vt.values[1]) / max(len, 0.000001f)
				if (dp >= 1.0f || len < 0.000001f) {
					completeAnimation()
				}
			}
		}
	}

	override fun setup() {
		// Requires at least one name; loop is allowed only with exactly one name.
		if (animations.isEmpty()) throw IllegalArgumentException("Failed requirement.")
		if (animations.size != 1 && loop) throw IllegalArgumentException("loop is not supported for multiple animations")
		// Taken as the start of the target segment tested in update2.
		lastPosition = state2.positionRelativeToOrigin
		val animationTracks = state2.animationTracks
		entry = animationTracks.playTrackAnimation(
			trackIndex, AnimationData(
				name = animations[0],
				isLoop = loop,
				queue = queue,
				mix = mixDuration,
				timeScale = timeScale,
				forced = resetOnStart,
			)
		)

		entry?.let {
			onEntryCreated?.invoke(it)
			it.setListener { _, type, _, eventName ->
				if (type == 5) {
					onEvent?.invoke(eventName)
				}
				val arenaActor = state2.arenaActor
				// Events still reach onEvent while the actor is inactive, but completion is
				// ignored then.
				if (!arenaActor.isActive()) return@setListener
				if (loop) return@setListener
				if (type == 3) {
					completeAnimation()
				}
				else if (type == 4) {
					if (!finished) {
						finish2()
					}
				}
			}
		}
		// Later names queue on the same track with queue=true. They use no mix override and attach
		// no listener, so only the first entry drives finishing.
		for (index in 1 until animations.size) {
			animationTracks.playTrackAnimation(
				trackIndex, AnimationData(
					name = animations[index],
					isLoop = loop,
					queue = true,
					timeScale = timeScale,
				)
			)
		}
	}
}
