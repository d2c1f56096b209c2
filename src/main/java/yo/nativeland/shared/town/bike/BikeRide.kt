/*
 * Drives a man riding a Bike as a ManScript. doStart takes control of the man and looks up the
 * crank sprite. Each doTick moves him by vx, spins the crank by the bike's wheelRotation, and
 * toggles pedaling when a random timer runs out. When a stop position has been set with stopAt,
 * the ride snaps to it and finishes once he passes it.
 */
package yo.nativeland.shared.town.bike

import kotlin.random.Random
import rs.core.random.RandomUtils
import rs.lib.mp.pixi.DisplayObject
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.TownManCharacter
import yo.nativeland.shared.town.man.ManScript

class BikeRide(man: BaseMan, private val bike: Bike) : ManScript(man) {
    private lateinit var crankSprite: DisplayObject
    var stopX = Float.NaN
    /**
     * The value -1 disables the pedaling timer; resetTimer arms it with a value from 2000 to 8000
     * in the units of dt.
     */
    private var timer = -1f
    private var pedaling = true

    private fun resetTimer() {
        if (pedaling) {
            timer = RandomUtils.randomFloat(2f, 8f) * 1000
        }
        else {
            timer = RandomUtils.randomFloat(2f, 8f) * 1000
        }
    }

    private fun updatePedaling() {
        // The body animation runs only while the script is playing and the rider is pedaling.
        if (play && pedaling) creature.body.play() else creature.body.stop()
    }

    fun stopAt(x: Float) {
        stopX = x
    }

    override fun doStart() {
        man.controlled = true
        // crankSprite is lateinit, so doTick must not run before doStart.
        crankSprite = bike.bikeClip.getChildByName("shatun")

        val manChar = man.body as TownManCharacter
        manChar.update()

        updatePedaling()
        // With the 0 factor the right side is 0, so the timer is armed only for a positive size,
        // and then only with an 80% chance; otherwise pedaling never toggles.
        if(Random.nextDouble() < 0.8 && man.size > 0 * man.speed * man.scale) {
            resetTimer()
        }
    }

    override fun doPlay(play: Boolean) {
        if(creature.isDisposed) return
        updatePedaling()

    }

    override fun doFinish() {
        if(isCancelled) return
        man.controlled = false
        man.exited()
    }

    override fun doTick(dt: Long) {
        creature.worldX += creature.vx * dt.toFloat();

        //rotate crank
        if(pedaling) {
            crankSprite.rotation += bike.wheelRotation * dt
        }

        if(timer != -1f) {
            timer -= dt
            if(timer < 0) {
                pedaling = !pedaling
                updatePedaling()
                resetTimer()
            }
        }

        if(!stopX.isNaN()) {
            // Direction 1 finishes once worldX drops below stopX, and any other direction finishes
            // once worldX rises above it; in both cases the position snaps to stopX first.
            if(creature.direction == 1  && creature.worldX < stopX) {
                creature.worldX = stopX
                finish()
            }
            else if(creature.direction != 1 && creature.worldX > stopX) {
                    creature.worldX = stopX
                    finish()
            }
        }
    }
}
