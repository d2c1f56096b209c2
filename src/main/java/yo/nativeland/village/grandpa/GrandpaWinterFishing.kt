/*
 * Runs a village character's ice-fishing session. doStart either walks him from the entrance to
 * node 40, carrying a bucket, and queues the setup animations, or, with flag 1, puts him straight
 * at node 40. Each think step then picks at random between idle, dozing, a failed catch and a
 * successful catch, until after three minutes he walks home. The dispatcher events "fishing" and
 * "fishing_sleep" are shared with other actors, and a CatFishing can ask to interact while he
 * sleeps. Sounds are preloaded in doStart and released in doDispose.
 */
package yo.nativeland.village.grandpa

import kotlin.random.Random
import rs.lib.mp.color.ColorMath
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec4
import rs.lib.mp.sound.Sound
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.ArenaScript.TypedActorEvent
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.cat.CatFishing
import yo.nativeland.village.commands.RouteToNodeCommand
import yo.nativeland.village.commands.WaitDoorCommand
import yo.nativeland.village.human.ScriptHuman
import yo.lib.mp.gl.landscape.arena.command.RunScriptCommand
import yo.nativeland.village.human.RotateHumanCommand
import rs.core.AngleUtil

class GrandpaWinterFishing : GrandpaBase2("grandpa_winter_fishing"), EventDispatcher.Listener {
    /**
     * These lateinit sounds are assigned in doStart, so reading any of them before doStart throws.
     */
    private lateinit var soundFloat: Sound
    private lateinit var soundFishBucket: Sound
    private lateinit var soundDrinkingCola: Sound
    private lateinit var soundCan: Sound

    /**
     * Set when a CatFishing asks to interact, and nothing in this class clears it; from then on
     * every sleeping think step keeps him asleep instead of risking the 20% wake-up.
     */
    private var interactionRequested = false
    /**
     * The fish attachment chosen by the latest success animation; update2 reads it to decide on
     * the gold glow.
     */
    private var fishType = ""

    override fun onThinkStep() {
        // After 180 elapsed seconds the session ends. An active sleep is closed first so its
        // wake-up animation is queued before the finish commands.
        if (elapsedSeconds > 3 * 60) {
            if (eventDispatcher.hasActiveEvent("fishing_sleep")) {
                finishSleep()
            }
            eventDispatcher.removePersistent("fishing")
            addFinishCommands()
            return
        }

        if (eventDispatcher.hasActiveEvent("fishing_sleep")) {
            // A sleeping step keeps sleeping with probability 0.8; otherwise it wakes and falls
            // through to a fresh pick in the same step.
            if (interactionRequested || Random.nextFloat() < 0.8f) {
                addCommand(SleepCommand())
                return
            } else {
                finishSleep()
            }
        }

        // The draws are independent, so the chances are: idle 0.5, sleep 0.5*0.3=0.15, fail
        // 0.5*0.7*0.3=0.105 (cola 0.0315, other 0.0735), and success 0.5*0.7*0.7=0.245, which sum
        // to 1.
        if (Random.nextFloat() < 0.5f) {
            addCommand(AnimationCommand("winter_fishing/idle"))
        } else if (Random.nextFloat() < 0.3f) {
            startSleep()
        } else if (Random.nextFloat() < 0.3f) {
            if (Random.nextFloat() < 0.3f) {
                addCommand(FishingFailCommand("winter_fishing/fail_cola"))
            } else {
                addCommand(FishingFailCommand("winter_fishing/fail"))
            }
        } else {
            addCommand(AnimationCommand("winter_fishing/success"))
        }
    }

    private fun startSleep() {
        // onThinkStep and onInteractionRequest both test for this event with hasActiveEvent;
        // finishSleep removes it again.
        eventDispatcher.dispatch(TypedActorEvent("fishing_sleep"))
        addPlayAnimation("winter_fishing/sleep/start")
    }

    private fun finishSleep() {
        eventDispatcher.removePersistent("fishing_sleep")
        addPlayAnimation("winter_fishing/sleep/finish")
    }

    private fun addFinishCommands() {
        // The finish animation goes first, because its command re-adds the bucket carry item once
        // track 0 ends. Only then does he route to node 2, wait for the door and go home.
        addCommand(AnimationCommand("winter_fishing/finish"))
        addCommand(RouteToNodeCommand(2))
        addCommand(WaitDoorCommand())
        addCommand(human.createHomeInCommand())
        addCommand(FinishCommand())
    }

    override fun onEnterHook() {
        super.onEnterHook()

        // The bucket actor stays hidden and loads asynchronously. It joins the arena only in the
        // load callback.
        val bucketActor = ArenaActor(arenaView)
        bucketActor.isVisible = false
        bucketActor.name = "bucket"
        bucketActor.skeletonName = "grandpa"
        bucketActor.atlasFolder = "grandpa"
        bucketActor.setAtlasPages(arrayOf("bucket.skel"))
        bucketActor.setBoundsAnimation("animation")
        bucketActor.scale = 1f
        bucketActor.loadAsync { skeletonActor -> addBucketToLandscape(bucketActor, skeletonActor) }
    }

    private fun unregisterListeners() {
        eventDispatcher.removeListenerEverywhere(this)
    }

    private fun registerListeners() {
        eventDispatcher.addListener("interaction_request", this)
    }

    override fun onEvent(event: Any) {
        // Only "interaction_request" is registered in registerListeners, and onInteractionRequest
        // checks the type again anyway.
        onInteractionRequest(event as EventDispatcher.Event)
    }

    fun onInteractionRequest(event: EventDispatcher.Event) {
        if (event.type != "interaction_request") return
        val source = checkNotNull(event.source)
        if (source is CatFishing) {
            interactionRequested = true
            // A cat may request interaction only while the sleep event is active; otherwise check
            // throws IllegalStateException. The reply carries this actor as its source and the
            // value 1.
            check(eventDispatcher.hasActiveEvent("fishing_sleep"))
            eventDispatcher.dispatch(EventDispatcher.Event("interaction_response", this, 1))
        }
    }

    override fun doStart() {
        super.doStart()
        registerListeners()
        // Preloading here lets the later playLoadedSound calls inside animation listeners use
        // these sounds.
        soundFloat = villageArena.getSoundManager().getSound("village/float.ogg")
        soundFloat.preload()

        soundFishBucket = villageArena.getSoundManager().getSound("village/fish_bucket.ogg")
        soundFishBucket.preload()

        soundDrinkingCola = villageArena.getSoundManager().getSound("village/drinking_cola.ogg")
        soundDrinkingCola.preload()

        soundCan = villageArena.getSoundManager().getSound("village/can.ogg")
        soundCan.preload()

        eventDispatcher.dispatch(TypedActorEvent("fishing"))
        // Flag 1 skips the walk-in and the drilling animations and does not give him a bucket to
        // carry. He is placed at node 40 facing direction 1.
        if (hasFlag(1)) {
            setPositionToNode(40)
            direction2 = 1
            return
        }

        // The bucket hangs 40 units above the carry point. The start animation removes it, and
        // finishing re-adds it.
        human.addCarryItem(2, 2, "bucket", null, 0f, 1f, Point2(0f, -40f))

        spawnAtEntrance()
        addCommand(RouteToNodeCommand(40))
        // Turns him to the angle of direction 1, matching direction2 = 1 in the flag branch.
        addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(1).toInt())))
        addCommand(AnimationCommand("winter_fishing/start"))
        addCommand(AnimationCommand("winter_fishing/drill_hole"))
        addCommand(AnimationCommand("winter_fishing/start_2"))
    }

    override fun setState(state: Command) {
        // These slots are blanked on every state change so that a fish, garbage item or glare from
        // the previous command does not remain in the next animation.
        spineObject.setAttachment("garbage", "")
        spineObject.setAttachment("fish", "")
        spineObject.setAttachment("fx_0003_glare_3", "")
        super.setState(state)
    }

    override fun isDirectAnimation(baseAnim: String): Boolean {
        return false
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // A mix of 0 makes these animations start at once instead of blending from the previous
        // pose.
        if (listOf("winter_fishing/start", "winter_fishing/success", "winter_fishing/fail", "winter_fishing/fail_cola").contains(next)) return 0f
        return super.getMixDuration(cur, next)
    }

    override fun canMove(): Boolean {
        // He moves only when the moment key is "winter" and there is no precipitation.
        return !weatherModel.hasPrecipitation() && momentKey == "winter"
    }

    override fun doDispose() {
        super.doDispose()
        unregisterListeners()
        soundFloat.dispose()
        soundDrinkingCola.dispose()
        soundFishBucket.dispose()
        soundCan.dispose()
    }

    inner class AnimationCommand(private val animationName: String) : Command() {
        /**
         * For example, the idle animation yields "action(winter_fishing/idle)".
         */
        private val commandName: String = "action($animationName)"

        override val name3: String get() {
            return commandName
        }

        override fun setup() {
            // Plays once on track 0, without looping; checkNotNull throws if no entry is returned.
            val entry = checkNotNull(animationTracks.playAnimation(0, animationName, false))
            when (animationName) {
                "winter_fishing/start" -> {
                    human.removeCarryItem("bucket")
                }
                "winter_fishing/success" -> {
                    // The fish is picked at random from GrandpaFishing.fishItems. Only the last
                    // item in that list gets the extra glare attachment.
                    fishType = GrandpaFishing.fishItems.random(Random)
                    val fishTwitchLoopSound = villageArena.getSoundManager().getSound("village/fish_twitch_loop.ogg")
                    fishTwitchLoopSound.preload()

                    // Animation events of type 5 are matched by name to sounds: bucket splash,
                    // fish twitch, or the float hitting the water.
                    entry.setListener { _, type, _, name ->
                        if (type == 5) {
                            when (name) {
                                "bucket" -> {
                                    arenaActor.sound.playLoadedSound(soundFishBucket, volume = 4f)
                                }
                                "snd" -> {
                                    arenaActor.sound.playLoadedSound(fishTwitchLoopSound, volume = 2f)
                                }
                                "water_catch" -> {
                                    arenaActor.sound.playLoadedSound(soundFloat, volume = 2f)
                                }
                            }
                        }
                    }
                    spineObject.setAttachment("fish", fishType)
                    if (fishType == GrandpaFishing.fishItems.last()) {
                        spineObject.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }
            }
        }

        override fun update2(dt: Float) {
            // The glow applies only to "gold_fish". The constants are track seconds: the fish tint
            // lasts until 185/30 ≈ 6.17, and the golden overlay ramps from 64/30 ≈ 2.13 to 213/30
            // = 7.1.
            if (animationName == "winter_fishing/success" && fishType == "gold_fish") {
                val zeroAlpha = 185f / 30f
                val finalAlphaTime = 64f / 30f
                val finalAlphaTime2 = 213f / 30f

                val entry = checkNotNull(arenaActor.animationTracks[0])
                // effectAlpha pulses over elapsedSeconds and scales both the fish tint and the
                // overlay.
                val effectAlpha = ColorMath.pulse(elapsedSeconds, 1f / 2f * 120f, 0.5f)
                val colorUtil = ColorUtil
                var baseColor = spineObject.requestColorTransform().copyOf()
                landscapeView.context.findColorTransform(baseColor, actor.distanceMeters, "light")

                var brightColor = colorUtil.multiplyTransform(baseColor, Vec4(1f, 1f, 1f, effectAlpha))
                val trackTime = entry.trackTime
                // Before zeroAlpha the fish slot gets brightColor, and the glare slot gets the
                // same color at 75% alpha.
                if (trackTime < zeroAlpha) {
                    val catchSparkleAlpha = 0.75f
                    val sparkleOverlayColor = colorUtil.multiplyTransform(brightColor, Vec4(1f, 1f, 1f, catchSparkleAlpha))
                    spineObject.setSlotColorTransform("fish", brightColor, true)
                    spineObject.setSlotColorTransform("fx_0003_glare_3", sparkleOverlayColor, true)
                }
                // finalAlpha is the fraction of the way trackTime has moved from finalAlphaTime
                // toward finalAlphaTime2.
                val finalAlpha = MathUtil.progress(finalAlphaTime, finalAlphaTime2, trackTime)
                val finalColorTransform = spineObject.requestColorTransform()
                val finalOverlay = 0.5f
                val finalOverlayColor = Vec4(1f, 0.9f, 0.3f, finalOverlay * effectAlpha * finalAlpha)
                landscapeView.context.findColorTransform(finalColorTransform, actor.distanceMeters, "ground")
                // Adds the overlay color weighted by its alpha. At full strength the alpha is 0.5,
                // adding 0.5 to red, 0.45 to green and 0.15 to blue.
                finalColorTransform[0] += finalOverlayColor.values[0] * finalOverlayColor.values[3]
                finalColorTransform[1] += finalOverlayColor.values[1] * finalOverlayColor.values[3]
                finalColorTransform[2] += finalOverlayColor.values[2] * finalOverlayColor.values[3]
                spineObject.applyColorTransform()
            }
            val command = this
            val grandpa = this@GrandpaWinterFishing
            // When track 0 finishes, waitForTrack runs the block. Only the finish animation uses
            // it, to give back the bucket.
            waitForTrack(0, dt) {
                if (command.animationName == "winter_fishing/finish") {
                    grandpa.human.addCarryItem(2, 2, "bucket", null, 0f, 1f, Point2(0f, -40f))
                }
            }
        }
    }

    inner class FishingFailCommand(private val animationName: String) : PlayAnimationCommand(animationName) {

        private val commandName: String = "fishingFail"

        override val name3: String get() {
            return commandName
        }

        override fun setup() {
            super.setup()

            // The garbage item is always "cola" for the cola fail; otherwise it is a random entry
            // from GrandpaFishing.drinkItems.
            val item = if (animationName == "winter_fishing/fail_cola") "cola" else GrandpaFishing.drinkItems.random(Random)

            spineObject.setAttachment("garbage", item)
            entry?.setListener { _, type, _, eventName ->
                if (type == 5) {
                    when (eventName) {
                        "water_catch" -> {
                            arenaActor.sound.playLoadedSound(soundFloat, volume = 2f)
                        }
                        "throw" -> {
                            arenaActor.sound.playLoadedSound(villageArena.getSoundManager().getSound("village/eeh.ogg"), volume = 1f)
                        }
                        "drinking_cola" -> {
                            arenaActor.sound.playLoadedSound(villageArena.getSoundManager().getSound("village/drinking_cola.ogg"), volume = 2f)
                        }
                    }
                }
                // A listener event of type 2 plays the can sound, but only for the "banka" or
                // "cola" items.
                if (type == 2 && (item == "banka" || item == "cola")) {
                    arenaActor.sound.playLoadedSound(soundCan, volume = 1f)
                }
            }
        }
    }

    inner class SleepCommand : PlayAnimationCommand("winter_fishing/sleep/default") {

        private val commandName: String = "winter_fishing/sleep/default"

        override val name3: String get() {
            return commandName
        }

        override fun setup() {
            // The snore starts before super.setup begins the sleep loop animation.
            arenaActor.sound.playVillageSound("snore.ogg")
            super.setup()
        }
    }

    companion object {

    }

    private fun addBucketToLandscape(bucketActor: ArenaActor, skeletonActor: SkeletonActor) {
        // The load can finish after the arena is disposed; in that case the bucket is simply
        // dropped.
        if (villageArena.isDisposed) return
        villageArena.container.addChild(bucketActor)
    }
}
