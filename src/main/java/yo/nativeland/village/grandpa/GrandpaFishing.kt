/*
 * Drives the grandpa character through a fishing session in the village arena. doStart preloads
 * four sounds, switches to the fisherman skeleton, dispatches a "fishing" event and either walks
 * him to node 18 or places him there. Each think step then queues one randomly chosen animation
 * command (idle, dozing, a failed catch that brings up garbage, or a successful catch) until 180
 * elapsed seconds send him home. Inner commands attach animation-event listeners that play the
 * preloaded sounds, and persistent events ("fishing", "fishing_sleep", "fishing_success") announce
 * what he is doing. A cat's interaction request is accepted only while he sleeps, and it keeps him
 * asleep.
 */
package yo.nativeland.village.grandpa

import kotlin.random.Random
import rs.core.CoreConfig
import rs.lib.mp.color.ColorMath
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Vec4
import rs.lib.mp.sound.Sound
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.nativeland.village.cat.CatFishing
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.WaitDoorCommand

class GrandpaFishing : GrandpaBase2("grandpa_fishing"), EventDispatcher.Listener {
    /**
     * Only the value "goldenFish" is acted on: it places him straight at node 18 and makes the
     * first success a golden fish.
     */
    var fishKind: String? = null

    fun setFish(kind: String?) {
        fishKind = kind
    }

    /** 1 sets the scene up in place, as a stage still does (flag 1, read by hasFlag). */
    var mode: Int
        get() = flagMask
        set(value) {
            flagMask = value
        }
    /**
     * Set by the first forced golden catch, so later successes in the same instance fall back to a
     * random fish.
     */
    private var goldCaught = false
    /**
     * Set when a CatFishing source asks to interact and stays true for the rest of the instance;
     * while true, a sleeping grandpa keeps dozing until the 180-second exit.
     */
    private var interactionRequested = false
    /**
     * The four sounds are lateinit and filled in doStart, and doDispose disposes them, so
     * doDispose must only run after doStart.
     */
    private lateinit var soundFloat: Sound
    private lateinit var soundFishBucket: Sound
    private lateinit var soundDrinkingCola: Sound
    private lateinit var soundCan: Sound
    private var fishAlpha = 1f
    private var garbageAlpha = 1f
    /**
     * Chosen in FishingSuccessCommand.setup and read every frame by its update2 to decide whether
     * the golden-fish lighting runs.
     */
    private var fishName: String = ""

    /**
     * Leaving sequence: finish the fishing pose, queue the turn, walk to node 2, wait for the
     * door, go inside with a pZTime of 4, then finish the script.
     */
    private fun queueInitialCommands() {
        addCommand(StopFishingCommand())
        enqueueCallback { direction2 = 1 }
        addCommand(MoveActorCommand(2))
        addCommand(WaitDoorCommand())
        addCommand(human.createHomeInCommand().apply {
            pZTime = 4f
        })
        addCommand(FinishCommand())
    }

    private fun setFishAlpha(alpha: Float) {
        fishAlpha = alpha
        // The eight-value transform keeps the first three entries at 1, puts alpha fourth and
        // leaves the last four entries at zero.
        spineObject.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
    }

    private fun setGarbageAlpha(alpha: Float) {
        garbageAlpha = alpha
        // Both garbage slots share one alpha because a failed catch shows the same item in each.
        for (name in garbageItems) {
            spineObject.setSlotColorTransform(name, floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
        }
    }

    private fun beginSleep() {
        // onThinkStep and onInteractionEvent test this event with hasActiveEvent to know whether
        // he is asleep.
        eventDispatcher.dispatch(TypedActorEvent("fishing_sleep"))
        addPlayAnimation("fishing_sleep_start")
    }

    private fun playSleepAnimation() {
        // Removing the event ends the sleep, so a cat request arriving after this fails the check
        // in onInteractionEvent.
        eventDispatcher.removePersistent("fishing_sleep")
        addPlayAnimation("fishing_sleep_end")
    }

    /**
     * Each state change starts with fish and garbage hidden and both glare slots emptied, so any
     * command that needs them must restore them in its own setup.
     */
    override fun setState(v: Command) {
        setFishAlpha(0f)
        setGarbageAlpha(0f)
        spineObject.setAttachment("glare", "")
        spineObject.setAttachment("glare_in_bucket", "")
        super.setState(v)
    }

    override fun isDirectAnimation(baseAnim: String): Boolean {
        return false
    }

    override fun onEvent(e: Any) {
        // Anything that is not an EventDispatcher.Event makes this cast throw ClassCastException.
        onInteractionEvent(e as EventDispatcher.Event)
    }

    override fun onThinkStep() {
        // After 180 seconds he wakes if asleep, withdraws the "fishing" event and queues the way
        // home instead of another action.
        if (elapsedSeconds > 180) {
            if (eventDispatcher.hasActiveEvent("fishing_sleep")) {
                playSleepAnimation()
            }
            eventDispatcher.removePersistent("fishing")
            queueInitialCommands()
        } else {
            if (eventDispatcher.hasActiveEvent("fishing_sleep")) {
                // Each nextFloat is a fresh draw. While asleep he keeps dozing with 80% chance per
                // step, or always once a cat has asked; otherwise he wakes and goes on to pick a
                // new action in the same step.
                if (interactionRequested || Random.nextFloat() < 0.8f) {
                    addCommand(FishingSleepIdleCommand())
                    return
                }
                playSleepAnimation()
            }
            // The chained draws give idle 50%, sleep 0.5 × 0.1 = 5%, failure 0.45 × 0.3 = 13.5%
            // (30% of that, about 4%, the cola variant) and success 0.45 × 0.7 = 31.5%.
            if (Random.nextFloat() < 0.5f) {
                addCommand(PlayAnimationCommand("fishing_idle"))
            } else if (Random.nextFloat() < 0.1f) {
                beginSleep()
            } else if (Random.nextFloat() < 0.3f) {
                if (Random.nextFloat() < 0.3f) {
                    addCommand(FishingFailCommand("fishing_fail_cola"))
                } else {
                    addCommand(FishingFailCommand("fishing_fail"))
                }
            } else {
                addCommand(FishingSuccessCommand())
            }
        }
    }

    private inner class FishingFailCommand(private val animationName: String) : PlayAnimationCommand(animationName) {
        private val failName = "fishingFail"
        override val name3: String
            get() = failName

        override fun setup() {
            super.setup()
            // The cola animation always shows "cola"; the plain one picks any of drinkItems, which
            // also holds "cola". The chosen name goes into both garbage slots.
            val cola = if (animationName == "fishing_fail_cola") "cola" else drinkItems.random()
            for (name in garbageItems) {
                spineObject.setAttachment(name, cola)
            }
            setGarbageAlpha(1f)
            setGarbageAlpha(-1f)
            // With a null entry no sound plays. Only callbacks whose second argument is 5 are
            // handled, and ground_touch sounds the can only for "banka" or "cola", so a boot lands
            // silently.
            entry?.setListener { _, i, _, n ->
                if (i != 5) return@setListener
                when (n) {
                    "ground_touch" -> if (cola == "banka" || cola == "cola") arenaActor.sound.playLoadedSound(soundCan, volume = 1f)
                    "water_catch" -> arenaActor.sound.playLoadedSound(soundFloat, volume = 2f)
                    "throw" -> arenaActor.sound.playLoadedSound(arenaView.getSoundManager().getSound("village/eeh.ogg"), volume = 1f)
                    "drinking_cola" -> arenaActor.sound.playLoadedSound(soundDrinkingCola, volume = 2f)
                    "float" -> arenaActor.sound.playLoadedSound(soundFloat, volume = 2f)
                }
            }
        }
    }

    private fun unregisterEvents() {
        // This drops the listener from every event type, not only "interaction_request".
        eventDispatcher.removeListenerEverywhere(this)
    }

    private fun registerEvents() {
        eventDispatcher.addListener("interaction_request", this)
    }

    /**
     * Besides releasing sounds, this drops the "fishing" event and the fisherman skeleton set in
     * doStart.
     */
    override fun doDispose() {
        super.doDispose()
        unregisterEvents()
        eventDispatcher.removePersistent("fishing")
        human.setSkeleton(null)
        soundDrinkingCola.dispose()
        soundFloat.dispose()
        soundFishBucket.dispose()
        soundCan.dispose()
    }

    private inner class FishingSleepIdleCommand : PlayAnimationCommand("fishing_sleep_idle") {
        private val commandName = "fishing_sleep_idle"

        override val name3: String
            get() = commandName

        override fun setup() {
            // The snore starts before super.setup() plays the sleep idle animation.
            arenaActor.sound.playVillageSound("snore.ogg")
            super.setup()
        }
    }

    private inner class FishingSuccessCommand : Command() {
        private val successName = "fishingSuccess"
        override val name3: String
            get() = successName

        override fun setup() {
            eventDispatcher.dispatch(TypedActorEvent("fishing_success"))
            // checkNotNull throws IllegalStateException if track 0 returns no entry; the animation
            // is played without looping on track 0, the same track update2 waits on.
            val trackEntry = checkNotNull(animationTracks.playAnimation(0, "fishing_success", false, false))
            // fishItems contains "gold_fish", so a random catch can turn golden without fishKind;
            // that case gets the glare lighting but no time skip.
            fishName = fishItems.random()
            val sound = arenaView.getSoundManager().getSound("village/fish_twitch_loop.ogg")
            sound.preload()
            trackEntry.setListener { _, i, _, n ->
                if (i != 5) return@setListener
                when (n) {
                    "bucket" -> arenaActor.sound.playLoadedSound(soundFishBucket, volume = 4f)
                    "float" -> arenaActor.sound.playLoadedSound(soundFloat, volume = 2f)
                    "water_catch" -> arenaActor.sound.playLoadedSound(soundFloat, volume = 2f)
                    "snd" -> arenaActor.sound.playLoadedSound(sound, volume = 2f)
                }
            }
            // Only the first success with fishKind "goldenFish" is forced golden. The track then
            // jumps to 110/30 ≈ 3.67 seconds.
            if (fishKind == "goldenFish" && !goldCaught) {
                fishName = "gold_fish" // golden fish -- only one instance
                goldCaught = true
                trackEntry.setTrackTime(110 / 30f)
            }
            spineObject.setAttachment("fish", fishName)
            // Both glare slots get the same attachment; update2 then shows one or the other
            // depending on track time.
            if (fishName == "gold_fish") {
                spineObject.setAttachment("glare", "fx_0003_glare_1")
                spineObject.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                spineObject.setAttachment("glare", "")
                spineObject.setAttachment("glare_in_bucket", "")
            }
            setFishAlpha(1f)
            setFishAlpha(-1f)
        }

        override fun update2(dt: Float) {
            if (fishName == "gold_fish") {
                // Track-time marks in seconds: swimIn 293/30 ≈ 9.77, glareIn 192/30 = 6.4,
                // glareOut 449/30 ≈ 14.97.
                var swimIn = 293 / 30f
                val glareInTime = 192 / 30f
                val glareOutTime = 449 / 30f

                val trackEntry = checkNotNull(arenaActor.animationTracks[0])
                val alpha = ColorMath.pulse(elapsedSeconds, 60f, 0.5f)
                // The copy receives the "light" transform from findColorTransform, and the fish
                // colour then takes the pulsing alpha.
                val matrix = spineObject.requestColorTransform().copyOf()
                landscapeView.context.findColorTransform(matrix, actor.distanceMeters, "light")
                val fishColor = ColorUtil.multiply(matrix, Vec4(1f, 1f, 1f, alpha))
                val trackTime = trackEntry.trackTime
                // Before swimIn the fish and its glare (at 75% of the pulsed alpha) show on the
                // line, and the bucket glare is hidden.
                if (trackTime < swimIn) {
                    val glareColor = ColorUtil.multiply(fishColor, Vec4(1f, 1f, 1f, 0.75f))
                    spineObject.setSlotColorTransform("fish", fishColor, true)
                    spineObject.setSlotColorTransform("glare", glareColor, true)
                    spineObject.setSlotColorTransform("glare_in_bucket", ColorUtil.createAlphaTransform(0f))
                    spineObject.setSlotColorTransform("fish_in_bucket", ColorUtil.createAlphaTransform(-1f))
                } else {
                    // After swimIn the fish shows in the bucket, the line glare is hidden and the
                    // bucket glare is scaled by the falloff between swimIn and the track's end.
                    val factor = MathUtil.falloff(trackTime, trackEntry.trackDuration, swimIn)
                    val glareColor = ColorUtil.multiply(fishColor, Vec4(1f, 1f, 1f, factor * 0.75f))
                    spineObject.setSlotColorTransform("fish_in_bucket", fishColor, true)
                    spineObject.setSlotColorTransform("glare", ColorUtil.createAlphaTransform(0f))
                    spineObject.setSlotColorTransform("glare_in_bucket", glareColor, true)
                    setFishAlpha(-1f)
                }
                if (!CoreConfig.debug) {
                    // A warm spotlight is added to the ground unless CoreConfig.debug is set,
                    // weighted by factor2 across 6.4 to about 14.97 seconds. With pulse alpha 1
                    // and factor2 1 the weight is 0.5, adding 0.5, 0.45 and 0.15 to the first
                    // three entries.
                    val factor2 = MathUtil.smoothStep(glareInTime, glareOutTime, trackTime)
                    val groundColor = spineObject.requestColorTransform()
                    val spotlightColor = Vec4(1f, 0.9f, 0.3f, alpha * factor2 * 0.5f)
                    landscapeView.context.findColorTransform(groundColor, actor.distanceMeters, "ground")
                    groundColor[0] += spotlightColor.values[0] * spotlightColor.values[3]
                    groundColor[1] += spotlightColor.values[1] * spotlightColor.values[3]
                    groundColor[2] += spotlightColor.values[2] * spotlightColor.values[3]
                    spineObject.applyColorTransform()
                }
            } else {
                // For an ordinary fish, both glares are hidden every frame.
                spineObject.setSlotColorTransform("glare", ColorUtil.createAlphaTransform(0f), true)
                spineObject.setSlotColorTransform("glare_in_bucket", ColorUtil.createAlphaTransform(0f))
                spineObject.setSlotColorTransform("fish_in_bucket", ColorUtil.createAlphaTransform(-1f))
            }
            // Every frame, golden or not, ends by waiting on track 0.
            waitForTrack(0, dt)
        }

        override fun finish2() {
            super.finish2()
            // Withdraws the event that setup dispatched.
            eventDispatcher.removePersistent("fishing_success")
        }
    }

    fun onInteractionEvent(event: EventDispatcher.Event) {
        if (event.type == "interaction_request") {
            val source = checkNotNull(event.source)
            if (source is CatFishing) {
                interactionRequested = true
                // check throws IllegalStateException if the cat asks while he is awake; otherwise
                // he answers with an "interaction_response" carrying this and 1.
                check(eventDispatcher.hasActiveEvent("fishing_sleep"))
                eventDispatcher.dispatch(EventDispatcher.Event("interaction_response", this, 1))
            }
        }
    }

    override fun doStart() {
        super.doStart()
        registerEvents()
        val sfxSoundFloat = arenaView.getSoundManager().getSound("village/float.ogg")
        sfxSoundFloat.preload()
        soundFloat = sfxSoundFloat

        val sfxSoundFishBucket = arenaView.getSoundManager().getSound("village/fish_bucket.ogg")
        sfxSoundFishBucket.preload()
        soundFishBucket = sfxSoundFishBucket

        val sfxSoundDrinkingCola = arenaView.getSoundManager().getSound("village/drinking_cola.ogg")
        sfxSoundDrinkingCola.preload()
        soundDrinkingCola = sfxSoundDrinkingCola

        val sfxSoundCan = arenaView.getSoundManager().getSound("village/can.ogg")
        sfxSoundCan.preload()
        soundCan = sfxSoundCan

        human.direction = 2
        human.setSkeleton("fisherman")
        eventDispatcher.dispatch(TypedActorEvent("fishing"))
        // Flag 1, set through mode, or a golden session places him directly at node 18; otherwise
        // he spawns at the entrance and walks via node 3.
        val atEarlayBench = hasFlag(1) || fishKind == "goldenFish"
        if (!atEarlayBench) {
            spawnAtEntrance()
            addCommand(MoveActorCommand(3))
            addCommand(MoveActorCommand(18))
        } else {
            setPositionToNode(18)
        }
        // A golden session skips the start animation and goes straight to a catch, which
        // FishingSuccessCommand then makes golden.
        if (fishKind == "goldenFish") {
            addCommand(FishingSuccessCommand())
        } else {
            addCommand(StartFishingCommand())
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // The transitions into fishing_start and from fishing_finish into walk_normal blend over
        // 0.9 seconds, and fishing_fail cuts in with no blend.
        return when {
            next == "fishing_start" -> {
                0.9f
            }

            cur == "fishing_finish" && next == "walk_normal" -> {
                0.9f
            }

            next == "fishing_fail" -> 0f
            else -> super.getMixDuration(cur, next)
        }
    }

    override fun canMove(): Boolean {
        // He can move in any moment except "winter".
        return momentKey != "winter"
    }

    private inner class StartFishingCommand : PlayAnimationCommand("fishing_start") {
        private val commandName = "startFishing"
        override val name3: String
            get() = commandName

        override fun setup() {
            direction2 = 2
            // This hook is set before super.setup() runs, whereas FishingFailCommand attaches its
            // listener to entry afterward; only "float" events whose second argument is 5 make a
            // sound.
            onEntryCreated = {
                it.setListener { _, i, _, n ->
                    if (i != 5) return@setListener
                    if (n == "float") arenaActor.sound.playLoadedSound(soundFloat, volume = 2f)
                }
            }
            super.setup()
        }
    }

    private inner class StopFishingCommand : PlayAnimationCommand("fishing_finish") {
        private val commandName = "stopFishing"
        override val name3: String
            get() = commandName

        override fun setup() {
            direction2 = 2
            super.setup()
        }
    }

    companion object {
        /**
         * These are slot names, not attachments; setGarbageAlpha and FishingFailCommand loop over
         * both.
         */
        private val garbageItems = listOf("garbage", "garbage2")
        /**
         * Attachment names a failed catch can show in the garbage slots.
         */
        val drinkItems = listOf("banka", "boot", "cola")
        /**
         * Attachment names for the fish slot; "gold_fish" also turns on the glare lighting in
         * update2.
         */
        val fishItems = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }
}
