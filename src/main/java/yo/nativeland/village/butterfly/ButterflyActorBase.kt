package yo.nativeland.village.butterfly

import rs.core.AngleUtil
import rs.core.random.RandomUtils
import rs.core.util.StringArrayUtil
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.nativeland.village.VillageArena
import yo.nativeland.village.butterfly.ButterflyActor.ButterflyType
import yo.nativeland.village.flying.FlyingLoopCommand

/**
 * Shared flight behaviour for butterflies, moths and fireflies. Track 1 plays the trail, track 2
 * the body, and track 3 the firefly light.
 */
abstract class ButterflyActorBase : ArenaScript("Butterfly") {
    val villageArena: VillageArena
        get() = arenaView as VillageArena

    val butterfly: ButterflyActor
        get() = arenaActor as ButterflyActor

    private lateinit var animNameTrail: String
    private var animNameBody: String? = null

    init {
        cmdTransition.enabled = false
    }

    /**
     * Starts a new light variant on each event 3 of the one before, so a firefly keeps cycling
     * lights until finish2 stops track 3.
     */
    private fun playLight() {
        val prefix = RandomUtils.randomElement(lightPrefixes)
        // Track 3 holds the firefly light; a new variant is started on event 3
        butterfly.playAnimation(3, prefix, false).setListener { _, eventType, _, _ ->
            if (eventType == 3) {
                playLight()
            }
        }
    }

    inner class FlyLoop(speed: Float) : FlyingLoopCommand("fly_loop", speed) {
        private var loopCount = 0
        /**
         * -1 means no loop limit.
         */
        private var maxLoops = -1
        /**
         * NaN means no distance limit.
         */
        private var maxDistance = Float.NaN

        init {
            loopLimit = 0
        }

        fun setMaxDistance(value: Float) {
            maxDistance = value
        }

        override fun setup() {
            super.setup()
            startAnimations()
            if (butterfly.type == ButterflyType.FIREFLY) {
                playLight()
            }
        }

        private fun startAnimations() {
            val base = this@ButterflyActorBase
            animNameTrail = when (base.butterfly.type) {
                ButterflyType.MOTH -> RandomUtils.randomElement(mothTrailPrefixes)
                ButterflyType.FIREFLY -> RandomUtils.randomElement(fireflyTrailPrefixes)
                else -> RandomUtils.randomElement(trailPrefixes)
            }
            animNameBody = null
            val yTrailPrefix = when (base.butterfly.type) {
                ButterflyType.FIREFLY -> RandomUtils.randomElement(yFireflyTrailPrefixes)
                else -> RandomUtils.randomElement(yTrailPrefixes)
            }
            animNameBody = yTrailPrefix
            base.butterfly.playAnimation(2, yTrailPrefix, true)
            // Track 1 carries the trail; on event 3 the loop either ends or picks new animations
            base.butterfly.playAnimation(1, animNameTrail, true).setListener { _, eventType, _, _ ->
                if (eventType == 3) {
                    // One loop is counted per event 3 on the trail track.
                    loopCount++
                    if (maxLoops != -1 && loopCount == maxLoops) {
                        finish2()
                    } else if (!maxDistance.isNaN() &&
                        (base.actor.worldX - startX) * AngleUtil.directionSign(base.actor.direction) > maxDistance
                    ) {
                        finish2()
                    } else {
                        // With neither limit reached, new trail and body variants are picked at
                        // random and the loop continues.
                        startAnimations()
                    }
                }
            }
        }

        override fun finish2() {
            super.finish2()
            butterfly.stopAnimation(1)
            // Track 2 is stopped only if a body animation was recorded, and the record is cleared
            // first.
            val animNameBody = animNameBody
            if (animNameBody != null) {
                this@ButterflyActorBase.animNameBody = null
                butterfly.stopAnimation(2)
            }
            if (butterfly.type == ButterflyType.FIREFLY) {
                butterfly.stopAnimation(3)
            }
        }
    }

    companion object {
        /**
         * Variant name lists; one entry is picked at random each time an animation starts.
         */
        private val trailPrefixes = StringArrayUtil.makeNames("trail_", 4, 1)
        private val mothTrailPrefixes = StringArrayUtil.makeNames("trail_moth_", 3, 1)
        private val fireflyTrailPrefixes = StringArrayUtil.makeNames("trail_firefly_", 3, 1)
        private val yTrailPrefixes = StringArrayUtil.makeNames("trail_y_", 7, 1)
        private val yFireflyTrailPrefixes = StringArrayUtil.makeNames("trail_y_firefly_", 3, 1)
        private val lightPrefixes = StringArrayUtil.makeNames("light_", 3, 1)
        private val scaleTrailPrefixes = StringArrayUtil.makeNames("trail_scale_", 2, 1)
    }
}
