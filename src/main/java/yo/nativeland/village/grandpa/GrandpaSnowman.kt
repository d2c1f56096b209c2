/*
 * Scripts a grandpa building a snowman in winter: he spawns at, or walks to, a door node, waits
 * for the snowman skeleton to load, then plays three build parts on both skeletons before going
 * home. The snowman actor is created in doStart. doDispose removes it unless keepSnowman is set.
 * That flag is set when the build completes or when a standing snowman is found on entry. The
 * companion's idle loops re-queue themselves on completion, so they keep repeating.
 */
package yo.nativeland.village.grandpa

import rs.core.AngleUtil
import rs.core.random.RandomUtils
import rs.lib.mp.math.Point2
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.RouteToNodeCommand
import yo.nativeland.village.commands.WaitDoorCommand
import yo.nativeland.village.human.ScriptHuman
import yo.nativeland.village.human.RotateHumanCommand

class GrandpaSnowman : GrandpaBase2("grandpa_snowman") {
	/**
	 * When true, doDispose leaves the snowman actor in the scene, so it outlives this script.
	 */
	private var keepSnowman = false
	private var snowman: SkeletonActor? = null

	override fun onThinkStep() {
		addCommand(FinishCommand())
	}

	override fun doStart() {
		super.doStart()
		if (snowman == null) {
			// The callback starts the endless blink loop on the new skeleton's Spine object.
			snowman = villageArena.parts.createSkeleton("grandpa", "snowman", "idle", 1.0f) { blinkOnLoad(it) }
			snowman?.name = "snowman"
		}
	}

	override fun doDispose() {
		super.doDispose()
		if (!keepSnowman) {
			snowman?.dispose()
		}
	}

	override fun onEnterHook() {
		// A snowman from an earlier run is found by name. Without flag 2 it is kept and the script
		// ends at once; with flag 2 it is removed and built again.
		snowman = rootContainer.getChildByNameOrNull("snowman") as? SkeletonActor
		if (snowman != null) {
			if (!hasFlag(2)) {
				keepSnowman = true
				finish()
				return
			}
			snowman!!.dispose()
			snowman = null
		}
		val doorPos = Point2(100f, -81f)
		// Flag 1 places grandpa at node 8 facing direction 2. Otherwise he walks from the entrance
		// to that node, offset by doorPos, and turns to the same direction.
		if (hasFlag(1)) {
			spawn(8, doorPos)
			direction2 = 2
		} else {
			spawnAtEntrance()
			if (moodTool.checkStretchDue() && !human.hasActivity()) {
				addCommand(StretchCommand())
			}
			val leaveCmd = MoveActorCommand(8)
			leaveCmd.offset = doorPos
			addCommand(leaveCmd)
			addScript(RotateHumanCommand(AngleUtil.directionToAngle(2).toInt()))
		}
		// AnimCommand sets the snowman's animation, so the build must wait until its Spine data is
		// loaded.
		addCommand(WaitAttachmentsCommand())
		addCommand(AnimCommand("part_1"))
		addCommand(AnimCommand("part_2"))
		addCommand(AnimCommand("part_3"))
		addCommand(RouteToNodeCommand(2))
		addCommand(WaitDoorCommand())
		addCommand(human.createHomeInCommand())
		addCommand(FinishCommand())
		spineObject.setUseCulling(false)
	}

	override fun canMove(): Boolean {
		// Moving is allowed only in the winter moment and only with no precipitation.
		return !weatherModel.hasPrecipitation() && momentKey == "winter"
	}

	private fun blinkOnLoad(actor: SkeletonActor) {
		val snow = actor.spineObject
		blink(snow)
	}

	private fun findSpineObject(): SpineObject? {
		return snowman?.spineObject
	}

	private fun stampBuildTimestamp() {
		landscapeContext.info.setGmtTimestamp("snowman_build_timestamp")
	}

	inner class WaitAttachmentsCommand : Command() {
		private val commandName = "waitAttachments"

		override val name3: String get() {
			return commandName
		}

		override fun update2(dt: Float) {
			val so = findSpineObject()
			if (so != null && so.isLoaded) {
				finish2()
			}
		}
	}

	// Idle blinking and head animations that reschedule themselves when they complete
	companion object IdleAnimator {
		/** The snowman's idle loops (blink, look around), for a snowman the village places itself. */
		val animator: IdleAnimator
			get() = this

		fun blink(obj: SpineObject) {
			// Each blink on track 1 waits 1.5 to 8 seconds, and onBlinkDone queues the next one.
			val delay = RandomUtils.randomFloat(1.5f, 8f)
			obj.state
				.addAnimation(1, "eye/blink", false, delay)
				.runOnComplete {
					onBlinkDone(obj)
				}
		}

		private fun onBlinkDone(obj: SpineObject) {
			blink(obj)
		}

		fun lookAround(obj: SpineObject) {
			val delay = RandomUtils.randomFloat(10f, 40f)
			var entry: SpineTrackEntry
			// One call in three queues the bucket animation. Otherwise the head alternates sides,
			// and a turn back from head/to_right waits only 1 to 6 seconds instead of 10 to 40.
			if (kotlin.random.Random.nextInt(3) == 0) {
				entry = obj.state.addAnimation(2, "bucket", false, delay)
			} else {
				val anim = obj.state.getCurrent(2)?.animationName
				var animName = if (anim == "head/to_right") "head/to_left" else "head/to_right"
				val headDelay = if (anim == "head/to_right") RandomUtils.randomFloat(1f, 6f) else delay
				entry = obj.state.addAnimation(2, animName, false, headDelay)
			}
			entry.runOnComplete {
				onLookDone(obj)
			}
		}

		private fun onLookDone(obj: SpineObject) {
			lookAround(obj)
		}
	}

	inner class AnimCommand(private val animId: String) : Command() {
		private val label = "action($animId)"

		override val name3: String get() {
			return label
		}

		override fun setup() {
			val transform = cmdTransition.velocity
			// Zeroing the velocity keeps grandpa still while he builds.
			transform.v[0] = 0f
			transform.v[1] = 0f
			transform.v[2] = 0f
			animationTracks.playAnimation(0, "snowman/$animId", false)
			snowman?.isVisible = true
			findSpineObject()?.useCulling = false
			val doorPos = nav.getNode(8).position
			snowman?.scale = actor.scale
			// The snowman sits at a fixed offset from node 8: a node at (10, 20) puts it at worldX
			// 100, worldZ -60.
			snowman?.worldX = doorPos.v[0] + 90f
			snowman?.worldZ = doorPos.v[1] - 80f
			snowman?.direction = actor.direction
			// Both skeletons play the same part on track 0, so the build stays in step.
			findSpineObject()?.setAnimation(0, animId, false)
		}

		override fun update2(dt: Float) {
			waitForTrack(0, dt) {
				// After the last part the snowman is made to stay: idle looks start, keepSnowman
				// stops its disposal, the arena gets its Spine object and the build time is
				// stamped.
				if (animId == "part_3") {
					lookAround(checkNotNull(findSpineObject()))
					direction2 = 2
					keepSnowman = true
					villageArena.snowmanSpine = findSpineObject()
					stampBuildTimestamp()
				}
			}
		}
	}
}
