/*
 * Keeps up to two Santa creatures, Moroz or Claus, walking the streets while active. setActive
 * picks which character comes first from the current location and spawns slot 0 at once. When a
 * second character is pending, it also arms the timer that spawns slot 1. When a creature exits
 * and the spawner is active, slot 0 is sent off again to a new street. Slot 1, or any slot after
 * deactivation, is disposed, and a departed slot 1 re-arms the timer. stop() disposes both and
 * detaches the timer listener.
 */
package yo.nativeland.shared.town.street

import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.severe
import rs.core.time.RsTimer
import rs.core.util.StringUtil
import rs.lib.mp.gl.actor.ActorEvent
import yo.lib.mp.gl.landscape.context.monitor.LandscapeMonitor
import yo.nativeland.shared.town.creature.StreetCreatureWalker
import yo.nativeland.shared.town.man.Gentleman
import yo.nativeland.shared.town.man.moroz.MorozCreature

class SantaStreetSpawner(private val host: StreetPopulator) {

    companion object {
        private val respawnDelayRange = FloatRange(5000f, 300_000f)
    }

    private var active = false

    private val timeListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            spawnSanta(1)
        }
    }

    private val santas = arrayOfNulls<MorozCreature>(2)
    /**
     * Its delay is replaced by restartTimer before every start, so the constructor value is not
     * used for spawning.
     */
    private val timer = RsTimer(1000, 1)
    private var currentCharacter: String? = null
    private var pendingCharacter: String? = null

    init {
        timer.tickEvent.add(timeListener)
    }

    private val exitListener: ObjectEventListener<ActorEvent> = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            val target = value.actor as MorozCreature
            val i = santas.indexOf(target)
            
            if (i == -1) {
                severe("moroz not found in array")
                return
            }

            target.slot = null

            if (!active || i != 0) {
                target.onExit.remove(this)
                target.dispose()
                if (santas[i] == null) {
                    severe("moroz man is not found")
                }
                santas[i] = null
                if (active && i == 1) {
                    restartTimer()
                }
            } else {
                positionSanta(target)
            }
        }
    }

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        if (!active) {
            if (timer.isRunning) {
                timer.stop()
            }
        } else {
            val info = host.streetLife.landscapeContext.locationState.getCurrentInfo()
            currentCharacter = "claus"
            pendingCharacter = null
            // In a Russian region Moroz leads and Claus is pending; elsewhere only Claus appears.
            if (info != null && info.isRussianRegion()) {
                currentCharacter = "moroz"
                pendingCharacter = "claus"
            }
            spawnSanta(0)
            if (pendingCharacter != null && santas[1] == null) {
                restartTimer()
            }
        }
    }

    fun stop() {
        santas[0]?.let { santa ->
            santa.slot = null
            santa.onExit.remove(exitListener)
            if (!santa.isDisposed) santa.dispose()
            santas[0] = null
        }
        santas[1]?.let { santa ->
            santa.slot = null
            santa.onExit.remove(exitListener)
            if (!santa.isDisposed) santa.dispose()
            santas[1] = null
        }
        timer.tickEvent.remove(timeListener)
        if (timer.isRunning) timer.stop()
    }

    private fun restartTimer() {
        timer.cancel()
        // Takes a random delay between 5000 and 300000, truncated to Long.
        timer.delay = RandomUtils.randomFloatIn(respawnDelayRange).toLong()
        timer.start()
    }

    fun createSanta(index: Int): MorozCreature {
        val manFactory = host.manFactory
        val moroz = manFactory.createMan("moroz") as MorozCreature
        // The spawner, not the exit, decides disposal, so an exiting slot-0 creature can be
        // reused.
        moroz.toDisposeOnExit = false
        var name = "moroz"
        // The comparison pairs slot and character. With currentCharacter moroz, slot 0 gets Moroz
        // and slot 1 gets Claus. With claus, slot 0 gets Claus and slot 1 would get Moroz.
        if (currentCharacter == "moroz" == (index == 0)) {
            moroz.state = Gentleman.STATE_MOROZ
        } else {
            moroz.state = Gentleman.STATE_CLAUS
            name = "claus"
        }
        val variants = mutableListOf<String>()
        for (i in 1..3) {
            variants.add(name + "-" + StringUtil.formatInt(i))
        }
        moroz.sounds = variants.toTypedArray()
        moroz.emitter.layer = host.streetLife.cameraController
        moroz.initialize()
        moroz.onExit.add(exitListener)
        return moroz
    }

    fun spawnSanta(index: Int) {
        // Reuses the creature already in the slot and only creates one when the slot is empty.
        val santa = santas[index] ?: createSanta(index).also { santas[index] = it }
        positionSanta(santa)
    }

    private fun positionSanta(santa: MorozCreature) {
        var street = host.randomStreet()
        // With LandscapeMonitor enabled, the walk always uses the street at the first man street
        // index.
        if (LandscapeMonitor.enabled) {
            street = host.streetLife.streets[host.streetLife.manStreetIndices[0]]
        }
        santa.slot = host.randomiseExit(street)
        santa.runScript(StreetCreatureWalker(santa, street))
    }
}
