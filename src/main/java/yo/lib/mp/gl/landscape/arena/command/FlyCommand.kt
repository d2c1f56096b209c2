/*
 * Moves the script's actor through world space while a Spine animation plays, in one of two modes.
 * setup records the start position and starts the tracks. When targetPos is set, setup also pads
 * the path to a whole number of animation loops. update2 then places the actor by loops completed.
 * Without targetPos, update2 pushes the actor along direction until the arena actor reports
 * leaving the viewport.
 */
package yo.lib.mp.gl.landscape.arena.command

import rs.core.CoreConfig
import rs.lib.mp.animator.Interpolator
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec3
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData

abstract class FlyCommand(private val speed: Float) : Command() {
	private var animationsByTrack: Map<Int, String>? = null
	var trackIndex: Int = 0
	private var animationName: String? = null
	var targetPos: Vec3? = null
	var direction: Vec3? = null
	var easing: Interpolator? = null
	var duration = Float.NaN
	private var elapsed = 0f
	protected lateinit var track: SpineTrackEntry
	var reverse = false
	private var loopCount = 0
	private lateinit var startPos: Vec3
	private var totalDistance: Float = 0f
	private var durationMs = -1L

	/**
	 * Valid only after setup has set durationMs, which needs a targetPos. It gives the distance
	 * covered per loop; for example, 800 ms at speed 0.5 gives 400.
	 */
	private fun getScaledDuration(): Float {
		require(durationMs != -1L)
		return durationMs * speed
	}

	/**
	 * The trackIndex animation counts completions (type 3) into loopCount. Every other mapped
	 * track also loops, but only the main entry is returned.
	 */
	private fun createTrackWithEntries(): SpineTrackEntry {
		val tracks = requireNotNull(animationsByTrack)
		val trackAnimationName = tracks.getValue(trackIndex)

		var entry =
			state2.animationTracks.playTrackAnimation(
				trackIndex, AnimationData(
					name = trackAnimationName,
					isLoop = true,
					mix = 0f,
					timeScale = state2.timeFactor,
				)
			)
		entry ?: error("Required value was null.")
		entry.setListener { _, type, _, _ ->
			if (type == 3) {
				loopCount++
			}
		}

		tracks.forEach { (index, trackAnimationName) ->
			if (index == trackIndex) return@forEach
			state2.animationTracks.playTrackAnimation(
				index, AnimationData(
					name = trackAnimationName,
					isLoop = true,
					mix = 0f,
					timeScale = state2.timeFactor,
				)
			)
		}

		return entry
	}

	/**
	 * Plays a non-looping entry on track 0. Each completion (type 3) counts a loop and replaces
	 * track with a fresh entry, so track always points at the live one.
	 */
	fun createTrack(): SpineTrackEntry {
		val animationName = animationName ?: getAnimationName()

		var entry =
			state2.animationTracks.playTrackAnimation(
				0, AnimationData(
					name = animationName,
					isLoop = false,
					mix = 0f,
					timeScale = state2.timeFactor,
				)
			)
		entry ?: error("Required value was null.")
		entry.setListener { _, type, _, _ ->
			when (type) {
				3 -> {
					loopCount++
					track = createTrack()
				}
			}
		}
		return entry
	}

	abstract fun getAnimationName(): String

	override fun update2(elapsed: Float) {
		val projector = state2.actor.requireProjector()

		val targetPos = targetPos
		if (targetPos == null) {
			val direction = direction ?: error("Required value was null.")
			// this.elapsed accumulates distance rather than time: speed × frame elapsed × 1000 ×
			// unit size each call.
			var traveled =
				this.elapsed + speed * elapsed * 1000f * CoreConfig.getUnitSize()
			this.elapsed = traveled

			// While the ratio u is below 1, the eased ratio scales the distance. For example,
			// accumulated 50 against duration 100 gives u 0.5, and linear easing gives 25. From u
			// 1 onward the raw distance applies.
			if (!duration.isNaN()) {
				val u = this.elapsed / duration
				if (u < 1) {
					traveled *= easing?.getInterpolation(u) ?: u
				}
			}
			val actor = state2.actor
			val offset = Vec3(
				direction.values[0] * traveled,
				direction.values[1] * traveled,
				direction.values[2] * traveled
			)
			actor.worldPosition = (
				Vec3(
					startPos.values[0] + offset.values[0],
					startPos.values[1] + offset.values[1],
					startPos.values[2] + offset.values[2]
				)
			)
			// Projects the direction's x and y at the actor's depth to a screen delta for the
			// viewport test.
			val screenPosition = projector.deltaToScreen(Point2(direction.values[0], direction.values[1]), actor.worldZ)
			val boundsReached = state2.arenaActor.isLeavingViewport(screenPosition)
			if (boundsReached) {
				finish2()
				return
			}
		}
		else {
			val track = track
			// Progress t is (loops + fraction of the current loop) × scaled duration × unit size /
			// totalDistance. For example, 2 loops plus 0.5, with 400 per loop, unit 1 and distance
			// 1000, gives t 1.0, so the command finishes.
			val looped = (track.trackTime / track.trackDuration) % 1f
			val t = (loopCount + looped) * getScaledDuration() * CoreConfig.getUnitSize() / totalDistance
			val delta = Vec3(
				targetPos.values[0] - startPos.values[0],
				targetPos.values[1] - startPos.values[1],
				targetPos.values[2] - startPos.values[2]
			)
			val easedT = easing?.getInterpolation(t) ?: t
			val scaledDelta = Vec3(delta.values[0] * easedT, delta.values[1] * easedT, delta.values[2] * easedT)
			val point = Vec3(
				startPos.values[0] + scaledDelta.values[0],
				startPos.values[1] + scaledDelta.values[1],
				startPos.values[2] + scaledDelta.values[2]
			)
			state2.actor.worldPosition = point
			if (t >= 1) {
				// Snaps exactly onto the target, since the eased t can overshoot it.
				state2.actor.worldPosition = targetPos
				finish2()
			}
		}
	}

	override fun setup() {
		startPos = state2.actor.worldPosition
		track = if (animationsByTrack != null) {
			createTrackWithEntries()
		} else {
			createTrack()
		}
		// Without a target, durationMs stays -1 and only the direction mode can run.
		val targetPos: Vec3 = targetPos ?: return
		totalDistance = Vec3(
			targetPos.values[0] - startPos.values[0],
			targetPos.values[1] - startPos.values[1],
			targetPos.values[2] - startPos.values[2]
		).length()
		durationMs = (track.trackDuration * 1000).toLong()
		// rem pads totalDistance up to the next whole loop. For example, 1000 with 400 per loop
		// leaves 200 over, so rem is 200 and the path becomes 1200, or 3 loops. An exact multiple
		// adds a full loop.
		val rem = getScaledDuration() - totalDistance % getScaledDuration()
		// In reverse mode the start is pulled back along the path by rem, which keeps the target
		// fixed. totalDistance is then recomputed from the new start.
		if (reverse) {
			val delta = Vec3(
				targetPos.values[0] - startPos.values[0],
				targetPos.values[1] - startPos.values[1],
				targetPos.values[2] - startPos.values[2]
			)
			val scale = rem / totalDistance
			val shift = Vec3(delta.values[0] * scale, delta.values[1] * scale, delta.values[2] * scale)
			startPos = Vec3(
				startPos.values[0] - shift.values[0],
				startPos.values[1] - shift.values[1],
				startPos.values[2] - shift.values[2]
			)
			totalDistance = Vec3(
				targetPos.values[0] - startPos.values[0],
				targetPos.values[1] - startPos.values[1],
				targetPos.values[2] - startPos.values[2]
			).length()
		} else totalDistance += rem
	}

	override val name3: String
		get() = "fly_3d"
}
