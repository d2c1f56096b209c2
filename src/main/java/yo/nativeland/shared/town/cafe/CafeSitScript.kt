/*
 * Keeps a seated man at a cafe chair, alternates drinking animations and decides when he leaves.
 * doStart takes the chair, selects the Sit armature, subscribes to animation, cafe and context
 * events, and arms the timers. doTick counts each timer down by the elapsed milliseconds, with -1
 * meaning idle. Drink timers alternate drinkUp and drinkDown, and the check timer tries to start a
 * sip at a shared table. The seat or refill timer sets walkPending, so he walks off once not
 * drinking. doFinish drops the subscriptions and frees the chair.
 */
package yo.nativeland.shared.town.cafe

import rs.core.FloatRange
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.lib.mp.dragonBones.Armature
import rs.lib.mp.dragonBones.events.AnimationEvent
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.ManRouteScript
import yo.nativeland.shared.town.man.ManScript

class CafeSitScript(man: BaseMan, private val location: CafeChairLocation?) : ManScript(man) {

    private lateinit var sitArmature: Armature

    private var drinkTimer: Long = -1
    private var drinkDownTimer: Long = -1
    private var checkTimer: Long = -1
    private var drinking: Boolean = false
    private var seatTimer: Long = -1
    /**
     * Once set it stays set, and doTick launches walkToTable on every tick where drinking is
     * false.
     */
    private var walkPending: Boolean = false
    /**
     * Armed only while the cafe is not both lit and in warm weather; see updateRefill.
     */
    private var refillTimer: Long = -1

    private val stateListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            this@CafeSitScript.updateRefill()
        }
    }

    /**
     * True only with a chair, a table, at least two occupied seats and no sip in progress; a lone
     * occupant gives 1 < 2 and false.
     */
    private fun canDrink(): Boolean {
        val location = this.location
        if (location == null) {
            return false
        }

        val table = location.table
        if (table == null) {
            return false
        }

        return if (table.countOccupied() < 2) {
            false
        } else !drinking
    }

    /**
     * Re-arms drinkTimer right away, but drinking stays true until animationListener sees
     * drinkDown complete.
     */
    private fun drinkDown() {
        val player = man.bodyAccess.requireActiveArmature().animation
        player.setTimeScale(1f)
        player.playAnimation("drinkDown", 1)
        randomizeDrinkDelay()
    }

    /**
     * While drinking it only postpones the next try; otherwise it raises the cup and arms a 2–4 s
     * drinkDownTimer. doTick calls it without canDrink, so sips also happen alone at a table.
     */
    private fun toggleDrink() {
        if (drinking) {
            randomizeDrinkDelay()
        } else {
            drinking = true
            val player = man.bodyAccess.requireActiveArmature().animation
            player.setTimeScale(1f)
            player.playAnimation("drinkUp", 1)
            randomizeDrinkDownDelay()
        }
    }

    /**
     * Leaves along a route from menController to a randomly chosen finish; a null location does
     * nothing.
     */
    private fun walkToTable() {
        val location = this.location ?: return
        val target = man.streetLife.menController.randomiseRouteFinish(man, location)
        val route = man.streetLife.menController.routeBetween(location, target)
        val script = ManRouteScript(man, route)
        man.runScript(script)
    }

    private fun randomizeDrinkDownDelay() {
        drinkDownTimer = RandomUtils.randomInRange(drinkDownDelayRange).toLong()
    }

    private fun randomizeDrinkDelay() {
        drinkTimer = RandomUtils.randomInRange(drinkIntervalRange).toLong()
    }

    private fun randomizeCheckDelay() {
        checkTimer = RandomUtils.randomInRange(checkDelayRange).toLong()
    }

    /**
     * A tap sends the man off at once, even in the middle of a sip.
     */
    override fun onEventAfterChildren(e: TouchEvent) {
        this.walkToTable()
    }

    fun startDrinking() {
        if (!canDrink()) {
            return
        }
        this.toggleDrink()
    }

    private val animationListener: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val event = value as AnimationEvent
            if (!drinking) {
                return
            }

            // Only drinkDown completion ends a sip; a drinkUp completion, including the one
            // started in doStart, changes nothing.
            if (event.animationName == "drinkDown") {
                drinking = false
            }
        }
    }

    /**
     * canDrink has just required drinking to be false, so toggleDrink always takes its raise
     * branch here.
     */
    private fun occupySeat() {
        if (!canDrink()) {
            return
        }

        val table = checkNotNull(this.location).table
        if (table != null) {
            table.clearOthers(man)
            toggleDrink()
        }
    }

    private fun updateRefill() {
        val location = this.location ?: return
        val cafe = checkNotNull(location.cafe)
        val warm = if (cafe.isLit) cafe.isWarmWeather() else false
        // Keeps refillTimer armed exactly when warm is false. Cold with the timer idle arms 2–10
        // s, and warm with it armed cancels it. The other two cases leave a running countdown as
        // is.
        if (warm != (refillTimer == -1L)) {
            if (warm) {
                refillTimer = -1
            } else {
                refillTimer = RandomUtils.randomInRange(refillDelayRange).toLong()
            }
        }
    }

    override fun doStart() {
        location?.occupant = man
        man.isInteractive = false
        // Stored because doFinish must remove the listener from this same armature; sitArmature is
        // lateinit, so finishing assumes doStart ran.
        val armature = checkNotNull(man.body.selectArmature("Sit"))
        this.sitArmature = armature
        armature.animation.playOnce("drinkUp")
        armature.addListener("complete", animationListener)
        man.body.play()
        val model = man.streetLife
        if (!model.hasMan(man)) {
            model.addActor(man)
        }
        val location = this.location
        if (location != null) {
            // The normal stay length is drawn from the cafe's own timer range.
            seatTimer = RandomUtils.randomInRange(checkNotNull(location.cafe).timer).toLong()
        }

        man.context.changeEvent.add(contextListener)

        if (location != null) {
            checkNotNull(location.cafe).changeEvent.add(stateListener)
        }

        // The drinkUp started above is stopped, so real sips begin only from drinkTimer or
        // checkTimer.
        man.body.requireActiveArmature().animation.stop()

        // updateRefill is not called here, so refillTimer stays idle until a cafe change or a
        // qualifying context change.
        randomizeDrinkDelay()
        randomizeCheckDelay()
    }

    override fun doTick(milliseconds: Long) {
        if (drinkTimer != -1L) {
            drinkTimer -= milliseconds
            if (drinkTimer < 0) {
                drinkTimer = -1
                toggleDrink()
            }
        }

        if (drinkDownTimer != -1L) {
            drinkDownTimer -= milliseconds
            if (drinkDownTimer < 0) {
                drinkDownTimer = -1
                drinkDown()
            }
        }

        // Each timer fires once below zero and is reset to -1 before its handler. For example,
        // checkTimer at 300 with a 500 ms tick reaches -200, runs occupySeat and draws a new
        // delay.
        if (checkTimer != -1L) {
            checkTimer -= milliseconds
            if (checkTimer < 0) {
                checkTimer = -1
                occupySeat()
                randomizeCheckDelay()
            }
        }

        if (seatTimer != -1L) {
            seatTimer -= milliseconds
            if (seatTimer < 0) {
                seatTimer = -1
                walkPending = true
            }
        }

        if (refillTimer != -1L) {
            refillTimer -= milliseconds
            if (refillTimer < 0) {
                refillTimer = -1
                walkPending = true
            }
        }

        // Waiting for drinking to clear lets a sip finish before leaving.
        if (walkPending && !drinking) {
            walkToTable()
        }
    }

    override fun doFinish() {
        location?.occupant = null
        sitArmature.removeListener("complete", animationListener)
        val location = this.location
        if (location != null) {
            checkNotNull(location.cafe).changeEvent.remove(stateListener)
        }
        man.context.changeEvent.remove(contextListener)
    }

    private val contextListener =
        object : ObjectEventListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                var delta = value.delta as ContextDelta
                // Only full or weather changes can change warmth, so other deltas are ignored.
                if (!delta.allChanged && !delta.weatherChanged) return
                updateRefill()
            }
        }

    /**
     * All ranges are milliseconds, drawn with RandomUtils.randomInRange and truncated by toLong.
     */
    companion object {
        private val drinkIntervalRange = FloatRange(5000f, 60000f)
        private val drinkDownDelayRange = FloatRange(2000f, 4000f)
        private val checkDelayRange = FloatRange(5000f, 60000f)
        private val refillDelayRange = FloatRange(2000f, 10000f)
    }
}
