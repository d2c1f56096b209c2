/*
 * Runs grandpa's shaman dance. On enter he loads the shaman sound, takes the buben as a carry item
 * and reaches node 50. He then plays start and idle (skipped in quickMode), then the dance with a
 * sound on its snd events, and maybe one more idle. The next think step plays the finish, moves
 * the buben to slot 2 and sends him home. doStart loads the hidden buben actor, doDispose detaches
 * it and frees the sound, and canMove forbids the activity in precipitation or winter.
 */
package yo.nativeland.village.grandpa

import rs.core.CoreConfig
import rs.lib.mp.math.Point2
import rs.lib.mp.sound.Sound
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.WaitDoorCommand
import yo.nativeland.village.commands.RouteToNodeCommand

class GrandpaShaman : GrandpaBase2("grandpa_shaman"), EventDispatcher.Listener {
    private lateinit var sound: Sound
    private val animations = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")
    override fun onThinkStep() {
        addCommand(PlayAnimationCommand("schaman/finish"))
        // Enqueued rather than called directly, so it takes its place after the finish animation
        // in the command queue.
        enqueueCallback { showSpeech(2) }
        addCommand(RouteToNodeCommand(2))
        addCommand(WaitDoorCommand())
        addCommand(human.createHomeInCommand())
        addCommand(FinishCommand())
    }

    override fun doStart() {
        super.doStart()
        addBubble()
    }

    fun onSpineEvent(event: EventDispatcher.Event) {
    }

    override fun doDispose() {
        super.doDispose()
        eventDispatcher.removeListenerEverywhere(this)
        human.detachItem("buben")
        sound.dispose()
    }

    override fun onEnterHook() {
        // Created and loaded here and disposed in doDispose(); since it is lateinit, this must run
        // before doDispose.
        sound = arenaView.getSoundManager().createSound("village/shaman.ogg").also { it.preload() }
        arenaActor.flipState = 2
        showSpeech(1)
        val offset = nav.getNode(50).position.copy()

        // With flag 1 set, grandpa is placed at node 50 directly; otherwise he starts at his
        // usual spot and walks there.
        if (this.hasFlag(1)) {
            arenaActor.worldPositionXZ = offset
        } else {
            spawnAtEntrance()
            addCommand(MoveActorCommand(offset))
        }

        if (!CoreConfig.quickMode) addCommand(PlayAnimationCommand(animations[0]))
        if (!CoreConfig.quickMode) addCommand(PlayAnimationCommand(animations[2]))

        // Outside quickMode the dance starts at track time 60/30 = 2; each snd event plays the
        // preloaded shaman sound.
        addCommand(PlayAnimationCommand(animations[3]).also { v ->
            if (!CoreConfig.quickMode) v.onEntryCreated = { track ->
                track.setTrackTime(60 / 30f)
            }
            v.onEvent = { s -> if (s == "snd") arenaActor.sound.playLoadedSound(sound) }
        })
        // Half the time one extra idle follows the dance.
        if (random.nextBoolean()) addCommand(PlayAnimationCommand(animations[2]))


    }

    private fun showSpeech(slot: Int) {
        // The buben is removed before it is re-added, so each call attaches it at the given slot
        // with bubenOffset.
        human.removeCarryItem("buben")
        human.addCarryItem(slot, 1, "buben", null, 0f, 1f, bubenOffset)
    }

    override fun getRotationAnim(walkAnim: String, isStanding: Boolean): String? {
        // Any of the five shaman animations faces forward when standing and has no rotation
        // otherwise.
        if (animations.contains(walkAnim)) {
            return if (isStanding) "rotation/0" else null
        }
        return super.getRotationAnim(walkAnim, isStanding)
    }

    private fun addBubble() {
        val bubble = ArenaActor(villageArena)
        bubble.isVisible = false
        bubble.name = "buben"
        bubble.skeletonName = "grandpa"
        bubble.atlasFolder = "grandpa"
        bubble.setAtlasPages(arrayOf(
                "buben.skel"
        ))
        bubble.setBoundsAnimation("animation")
        bubble.scale = 1f
        bubble.loadAsync {
            // The load finishes asynchronously, so the view may already be disposed; the actor is
            // only added if it is not.
            if (!arenaView.isDisposed) arenaView.container.addChild(bubble)
        }
    }


    override fun onEvent(o: Any) {
        onSpineEvent(o as EventDispatcher.Event)
    }

    override fun canMove(): Boolean {
        return !weatherModel.hasPrecipitation() && momentKey != "winter"
    }

    companion object {
        private val bubenOffset = Point2(0f, -25f)
    }
}
