/*
 * Runs a winter skating scene for the human actor. onEnterHook places the actor and queues the
 * opening skate animation. Each think step then queues either one random skate figure or, once
 * skating is done or three minutes have passed, the walk home and the finish. Each figure is a
 * SkateActionCommand on track 0, and its spine events play the preloaded sounds or a random short
 * one.
 */
package yo.nativeland.village.grandpa

import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.random.RandomUtils
import rs.core.util.NameUtil
import rs.lib.mp.sound.Sound
import rs.lib.mp.sound.SoundManager
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.WaitDoorCommand

class IceSkatingScene : GrandpaBase2("grandpa_ice_skating") {
    private var skatingDone = false
    var move: String? = null

    /** 1 sets the scene up in place, as a stage still does (flag 1, read by hasFlag). */
    var mode: Int
        get() = flagMask
        set(value) {
            flagMask = value
        }

    override fun onThinkStep() {
        // 60f * 3 is 180 seconds of scene time; past that point the exit sequence is queued
        // instead of another figure.
        if (skatingDone || elapsedSeconds > 60f * 3) {
            addCommand(
                SkateActionCommand("skates/finish"))
            addCommand(MoveActorCommand(2))
            addCommand(WaitDoorCommand())
            addCommand(human.createHomeInCommand())
            addCommand(FinishCommand())
        } else {
            val name = RandomUtils.randomElement(skateActions)
            addCommand(SkateActionCommand(name))
        }
    }

    override fun setState(v: Command) {
        // Culling is turned back on before every state change because SkateActionCommand.setup and
        // the jump entry turn it off while a figure plays.
        spineObject.setUseCulling(true)
        super.setState(v)
    }

    override fun doDispose() {
        super.doDispose()
        // Both sounds are assigned together in onEnterHook, so an uninitialized longSound means
        // that hook never ran and there is nothing to stop.
        if (::longSound.isInitialized) { longSound.stop(); turnSound.stop() }
    }

    val soundEngine: SoundManager by lazy { arenaView.getSoundManager() }
    private var soundIndex = 0
    lateinit var longSound: Sound
    lateinit var turnSound: Sound
    override fun onEnterHook() {
        // Both sounds are fetched and prepared up front so the spine event listener can play them
        // directly.
        longSound = soundEngine.getSound("village/skate_long.ogg")
        longSound.prepare()

        turnSound = soundEngine.getSound("village/skate_turn.ogg")
        turnSound.prepare()
        
        human.baseAnimation = "sport2"
        // The jump variant skips the entrance and queues nothing itself. It puts the actor at node
        // 18 offset by +80 in x and +50 in z, then starts skates/lastochka 220/30 ≈ 7.33 s into
        // its track.
        if (move == "jump") {
            animationTracks.reset()
            val point = nav.getNode(18).position
            actor.worldX = point.data[0] + 80f
            actor.worldZ = point.data[1] + 50f

            val trackEntry = animationTracks.playAnimation(0, "skates/lastochka", false)
            spineObject.setUseCulling(false)
            direction2 = 1
            checkNotNull(trackEntry).setTrackTime(220f / 30)
        } else {
            // Flag 1 starts the actor at node 18; otherwise it walks in from the entrance by way
            // of node 3.
            if (hasFlag(1)) {
                spawn(18)
            } else {
                spawnAtEntrance()
                addCommand(MoveActorCommand(3))
                addCommand(MoveActorCommand(18))
            }
            addCommand(
                SkateActionCommand(
                    "skates/start"
                )
            )
        }
    }

    override fun canMove(): Boolean {
        return !weatherModel.hasPrecipitation() && momentKey == "winter"
    }

    inner class SkateActionCommand(private val animName: String) : Command() {
        override var name3: String = "action($animName)"

        override fun update2(deltaMillis: Float) {
            waitForTrack(0, deltaMillis)
        }

        override fun setup() {
            val trackEntry = checkNotNull(animationTracks.playAnimation(0, animName, loop = false))
            trackEntry.setListener { state, type, entry, event ->
                if (type == 5) {
                    when(event) {
                        "turn" -> {
                            arenaActor.sound.playLoadedSound(turnSound)
                        }
                        "snd" -> {
                            var index = RandomUtils.randomIndex(skateAnimNames)
                            // never play the same short sound twice in a row
                            if (index == soundIndex) {
                                // Example: five names, last index 2, new roll 2; nextStep falls in
                                // 1..4, say 3, giving (2 + 3) % 5 = 0. A step from 1 to size - 1
                                // can never wrap back to the same index.
                                val nextStep = Random.nextInt(skateAnimNames.size - 1) + 1
                                index = (index + nextStep) % skateAnimNames.size
                            }

                            val sound = soundEngine.getSound("${skateAnimNames[index]}.ogg")
                            arenaActor.sound.playLoadedSound(sound, volume = 1f)
                            soundIndex = index;
                        }
                        "snd_long" -> {
                            arenaActor.sound.playLoadedSound(longSound, volume = 1f)
                        }
                    }
                }
            }

            // In debug builds the start figure begins 100/30 ≈ 3.33 s into its track.
            if (CoreConfig.DEBUG) {
                if (animName == "skates/start") {
                    trackEntry.setTrackTime(100f / 30)
                }
            }

            spineObject.setUseCulling(false)
            direction2 = 1
        }
    }

    companion object {
        val skateAnimNames = NameUtil.createNumberedNames(
            "village/skate_short_",
            5,
            1
        )

        private val skateActions = arrayOf(
            "skates/skating",
            "skates/skating2",
            "skates/toe_loop",
            "skates/lastochka"
        )
    }
}
