/*
 * Runs a patty-cake clapping game between a grandpa and a grandma, where each think call from
 * either side adds one to the shared counter and then reads step. Step 0 plays the start animation
 * and attaches grandpa to grandma's skeleton. Each later step below a random target queues one
 * clap behind a barrier. Reaching the target queues confused and consolation animations, detaches
 * the pair and returns both to AI. Two nested activities place the actors at the chosen level and
 * create scripts that wait while the game is live, then celebrate, walk home and exit.
 */
package yo.nativeland.village.interactions

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.random.RandomUtils
import rs.core.random.WeightedRandom
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.GoHouseActor
import yo.nativeland.village.commands.ExitCommand
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.grandma.GrandmaBase
import yo.nativeland.village.grandpa.GrandpaActor
import yo.nativeland.village.grandpa.GrandpaBase2
import yo.nativeland.village.human.GoToGrandpaCommand
import yo.nativeland.village.map.VillageLevel

class PattyCakeInteraction(val grandpa: GrandpaActor, val grandma: Grandma) : TwoActorInteraction(grandpa, grandma) {
	/**
	 * Both nested scripts compare the actors' activities against this name to tell whether the
	 * game is still running.
	 */
	val animName = "patty_cake"
	/**
	 * Set to 1 or 2 by pickRandomPlacement and used as a direction: grandpa faces this way and
	 * grandma the opposite.
	 */
	var count = 2
		private set
	private var location: VillageLevel.LevelId = VillageLevel.LevelId.ABOVE_ROAD
	/**
	 * The upper bound is exclusive, so a game ends at a step between 5 and 19.
	 */
	private val targetCount: Int = Random.nextInt(5, 20)
	/**
	 * True in about 70 percent of games; it picks the first confused and consolation animations
	 * and grandma's dance, while false picks grandpa's win command and joy animation.
	 */
	private val variant: Boolean = Random.nextDouble() < 0.7

	val isVariant: Boolean
		get() = variant

	fun getLocationPoint() = villageModel.villageMap.getLevelById(location)

	/**
	 * Walk-path node used as the stage: 0 above the road, 51 at the tree, and 0 for any other
	 * level.
	 */
	private fun locationOffset() = when (location) {
		VillageLevel.LevelId.ABOVE_ROAD -> 0
		VillageLevel.LevelId.TREE -> 51
		else -> 0
	}

	// Clapping speeds up as the rounds go on
	private fun progressScale() = 1.5f * ((Math.floor((counter / 2f).toDouble()).toFloat() / targetCount) + 1)

	fun pickRandomPlacement() {
		count = if (Random.nextBoolean()) 1 else 2
		// Above the road carries weight 0.5 and the tree 0.4.
		var v = WeightedRandom(*arrayOf(
				Pair(0.5f, VillageLevel.LevelId.ABOVE_ROAD),
				Pair(0.4f, VillageLevel.LevelId.TREE)))
		location = v.next() as VillageLevel.LevelId
	}

	private fun addClapCommand(n: ArenaScript, s: String) {
		n.addCommand(PattyCakeClapCommand(s))
	}

	override fun thinkingA(s: ArenaScript) {
		require(s is GrandpaBase2)
		updateCounter(counter + 1)
		val step = step
		if (step == 0) {
			// Grandpa's pseudo depth sits one below grandma's Z during play and one above after
			// the detach; the final callback sets it to NaN, the same value onStart uses.
			s.arenaActor.pseudoZ = scriptB.arenaActor.worldZ - 1
			s.addPlayAnimation("patty_cake/start")
			// Grandpa is pinned 75 units left of grandma's skeleton until the final step detaches
			// him.
			grandma.attachActor(grandpa, -75f, 0f)
		} else if (step >= targetCount) {
			s.addCommand(BarrierCommand())
			addClapCommand(s, confusedAnim())
			s.enqueueCallback {
				grandma.detachSkeleton(grandpa)
				s.arenaActor.pseudoZ = scriptB.arenaActor.worldZ + 1
			}
			s.addCommand(BarrierCommand())
			// In the win command, an after_candy_pass event moves grandpa back to one below
			// grandma's Z partway through the animation.
			if (!variant) {
				s.addCommand(PattyCakeWinCommand(consolationAnim()))
			} else {
				s.addPlayAnimation(consolationAnim())
			}
			s.enqueueCallback { s.arenaActor.pseudoZ = Float.NaN }
			s.enqueueCallback {
				s.arenaActor.resetActivity()
				s.extractAI()
			}
		} else {
			s.addCommand(BarrierCommand())
			addClapCommand(s, "patty_cake/default")
		}
	}

	override fun thinkingB(s: ArenaScript) {
		require(s is GrandmaBase)
		updateCounter(counter + 1)
		val step = step
		if (step == 0) {
			s.addPlayAnimation("patty_cake/start")
		} else if (step >= targetCount) {
			s.addCommand(BarrierCommand())
			addClapCommand(s, confusedAnim())
			// Grandma adds a laugh only in the variant game.
			if (variant) s.addPlayAnimation("patty_cake/laughter")
			s.addCommand(BarrierCommand())
			s.addPlayAnimation(consolationAnim())
			s.enqueueCallback {
				s.arenaActor.resetActivity()
				s.extractAI()
			}
		} else {
			s.addCommand(BarrierCommand())
			addClapCommand(s, "patty_cake/default")
		}
	}

	private fun confusedAnim() = if (variant) "patty_cake/confused" else "patty_cake/confused2"

	private fun consolationAnim() = if (variant) "patty_cake/consolation" else "patty_cake/consolation2"

	override fun onStart() {
		grandpa.pseudoZ = Float.NaN
		if (grandma.hasAttachment(grandpa)) grandma.detachSkeleton(grandpa)
	}

	/**
	 * Plays its clap on track 0 and finishes when that track does.
	 */
	private inner class PattyCakeClapCommand(private val animName: String) : Command() {
		override val name3: String
			get() = "clap"

		override fun update2(f: Float) {
			waitForTrack(0, f)
		}

		override fun setup() {
			// Time scale is 1.5 × (floor(counter/2)/targetCount + 1); with counter 10 and target
			// 10 that gives 1.5 × 1.5 = 2.25.
			val entry = state2.animationTracks.playTrackAnimation(0, AnimationData(animName, false, timeScale = progressScale()))
			entry?.setListener { _, i, _, s ->
				if (i == 5) {
					// nextInt(1, 10) yields 1 to 9, so a clap plays a file such as clap4.ogg or
					// clapd4.ogg, and other event names play nothing.
					val l = Random.nextInt(1, 10)
					val soundName: String? = when (s) {
						"clap" -> "clap$l"
						"clap_double" -> "clapd$l"
						else -> null
					}
					soundName?.let { state2.arenaActor.sound.playVillageSound("$it.ogg") }
				}
			}
		}
	}

	private inner class PattyCakeWinCommand(private val animName: String) : Command() {
		override val name3: String
			get() = "grandpaWin"

		override fun update2(f: Float) {
			waitForTrack(0, f)
		}

		override fun setup() {
			val entry = state2.animationTracks.playTrackAnimation(0, AnimationData(animName, false))
			entry?.setListener { _, i, _, s ->
				if (i == 5 && s == "after_candy_pass") {
					state2.arenaActor.pseudoZ = scriptB.arenaActor.worldZ - 1
				}
			}
		}
	}

	inner class GrandmaPattyCakeCommand : BaseVillageActivity() {
		init {
			// Grandma stands 83 units to the side given by the sign of count and faces back toward
			// grandpa, whose xOffset is 0.
			direction = AngleUtil.oppositeDirection(this@PattyCakeInteraction.count)
			nodeId = locationOffset()
			xOffset = AngleUtil.directionSign(this@PattyCakeInteraction.count) * 83f
			// The level offset minus the node's Z coordinate, plus 1, turns the level height into
			// an offset from the walk-path node.
			zOffset = getLocationPoint().offset - villageModel.getWalkPath().getNode(nodeId).position[1] + 1
			immediate = true
		}

		override fun createScript(): Script {
			return GrandmaPattyCakeScript(this@PattyCakeInteraction)
		}

		inner class GrandmaPattyCakeScript(private val pattyCake: PattyCakeInteraction) : GrandmaBase("grandma-patty-cake") {
			private val isVariant: Boolean
				get() = pattyCake.isVariant

			override fun isDirectAnimation(baseAnim: String): Boolean {
				if (baseAnim.startsWith("patty_cake")
						|| baseAnim.startsWith("dance")
						|| baseAnim.startsWith("idle")) return false
				return super.isDirectAnimation(baseAnim)
			}

			override fun onThinkStep() {
				// Grandma stays put while both actors are in the game, idling only when grandpa's
				// current activity is exactly patty_cake; once either leaves, she dances if this
				// is the variant game, walks home and exits.
				if (human.isActivityActive(pattyCake.animName) && pattyCake.grandpa.isActivityActive(pattyCake.animName)) {
					if (pattyCake.grandpa.activity == pattyCake.animName) addPlayAnimation("idle/0")
					return
				}

				if (isVariant) {
					addPlayAnimation("dance/happy/start")
					addPlayAnimation("dance/happy/default")
					addPlayAnimation("dance/happy/end")
				}

				var target = GoHouseActor()
				target.immediate = true
				addScript(GoToGrandpaCommand(target))

				addCommand(ExitCommand())
			}

			override fun doFinish() {
				super.doFinish()
				human.resetActivity()
			}
		}
	}

	inner class GrandpaPattyCakeCommand : BaseVillageActivity() {
		init {
			nodeId = locationOffset()
			direction = this@PattyCakeInteraction.count
			xOffset = 0f
			zOffset = getLocationPoint().offset - villageModel.getWalkPath().getNode(nodeId).position[1] + 1
			immediate = true
		}

		override fun createScript(): Script {
			return GrandpaPattyCakeScript(this@PattyCakeInteraction)
		}

		inner class GrandpaPattyCakeScript(private val pattyCake: PattyCakeInteraction) : GrandpaBase2("grandpa-patty-cake") {
			/**
			 * The negation makes grandpa celebrate only in games where grandma does not dance.
			 */
			private val isVariant: Boolean
				get() = !pattyCake.isVariant

			override fun isDirectAnimation(baseAnim: String): Boolean {
				if (baseAnim.startsWith("patty_cake")) return false
				return super.isDirectAnimation(baseAnim)
			}

			override fun onThinkStep() {
				if (human.isActivityActive(pattyCake.animName) && pattyCake.grandma.isActivityActive(pattyCake.animName)) {
					// If grandma is still in the game but not currently in it, grandpa re-links
					// himself to this interaction instead of waiting.
					if (pattyCake.grandma.activity == pattyCake.animName) {
						addPlayAnimation("mini_scene/scratch_head")
					} else {
						enqueueCallback { aiInteraction = pattyCake }
					}
					return
				}

				if (isVariant) addPlayAnimation(RandomUtils.requireRandomElement(GrandpaActor.getJoyAnimations()))

				var target = GoHouseActor()
				target.immediate = true
				addScript(GoToGrandpaCommand(target))
				addCommand(ExitCommand())
			}

			override fun doFinish() {
				super.doFinish()
				human.resetActivity()
			}
		}
	}

	companion object
}
