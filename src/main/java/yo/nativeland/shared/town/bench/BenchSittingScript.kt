/*
 * Runs a man's stay on a bench seat through countdown timers in milliseconds, each idle at -1.
 * doStart either sits him down at once or plays the default pose for 250 ms first; sitting down
 * arms the turn, fidget and, when the bench is unavailable, leave timers. The turn timer, leave
 * timer or a tap calls resetToFront, which arms a 200 ms wake timer whose expiry finishes the
 * script on that tick. doFinish reactivates the man, notifies the bench unless cancelled, and
 * frees the seat.
 */
package yo.nativeland.shared.town.bench

import kotlin.random.Random

import rs.core.Range
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.lib.mp.pixi.TouchEvent

import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.nativeland.shared.town.man.ManScript

/**
 * Script of a man sitting on a bench.
 * The man gets up after a while, when tapped, or when the bench is no longer available.
 */
class BenchSittingScript(private val bench: Bench, private val seat: BenchSeat)
	: ManScript(seat.man ?: throw IllegalStateException("Required value was null.")) {


	private var standUp = false
	private fun resetPose() {
		val body = man.manBody
		if (!body.newspaperShown) body.setNewspaperVisible(false)
	}
	private var rotationTimer = -1L
	private var lookTimer = -1L
	private var wakeTimer = -1f
	private var sittingDown = false
	private var leaveTimer = -1L
	private var fidgetTimer = -1L
	private fun standUp() {
		standUp = true
	}

	private fun resetToFront() {
		if (fidgetTimer != -1L) {
			fidgetTimer = -1L
		}
		man.worldY = 0.0f
		man.bodyAccess.selectArmature("Front")
		// Fidgeting stops here and the man stands up after the fixed 200 ms wake delay.
		wakeTimer = RandomUtils.randomIntRangeIn(wakeDelayRange).toFloat()
	}

	private fun sitDown() {
		man.active = false
		man.manBody.setNewspaperVisible(Random.nextFloat() < .5f)
		man.worldX = seat.height
		val projector = man.projector ?: throw IllegalStateException("Required value was null.")
		man.worldY = projector.screenToWorldY(bench.worldX, bench.worldZ)
		man.worldZ = bench.worldZ
		man.direction = 4
		rotationTimer = RandomUtils.randomIntRangeIn(turnDelayRange).toLong()
		fidgetTimer = RandomUtils.randomIntRangeIn(fidgetDelayRange).toLong()
		updateLeavingTimer()
	}

	private fun setSittingPose() {
		val manBody = man.bodyAccess
		manBody.selectArmature("Front")
		manBody.requireActiveArmature().animation.playAnimation("default")
		lookTimer = 250
	}

	private fun updateLeavingTimer() {
		val sh = bench.isAvailable
		// Acts only on a mismatch: an available bench with a running timer cancels it, an
		// unavailable bench with no timer starts one of 10 to 60 seconds.
		if (sh == (leaveTimer == -1L))
			return
		if (sh)
			leaveTimer = -1L
		else {
			leaveTimer = RandomUtils.randomIntRangeIn(leaveDelayRange).toLong()
		}
	}

	override fun handleTap(e: TouchEvent) {
		resetToFront()
	}

	fun setSittingDown(value: Boolean) {
		sittingDown = value
	}

	/**
	 * The listener gets the man while the seat is still occupied, then the seat is freed. A
	 * cancelled script skips the listener.
	 */
	override fun doFinish() {
		man.active = true
		val context = man.context
		context.changeEvent.remove(contextHandler)
		if (!isCancelled) {
			bench.seatListener?.onSeatOccupied(seat, man)
		}
		bench.releaseSeat(seat)
	}

	override fun doStart() {
		seat.scriptRunning = true
		man.context.changeEvent.add(contextHandler)
		if (sittingDown) {
			sitDown()
		} else {
			setSittingPose()
		}

		val streetLife = man.streetLife
		// Ensures the man is tracked by street life while seated; adding is skipped if he is
		// already there.
		if (!streetLife.hasMan(man)) {
			streetLife.addActor(man)
		}
	}

	override fun doTick(dt: Long) {
		if (lookTimer != -1L) {
			lookTimer -= dt
			if (lookTimer < 0) {
				lookTimer = -1L
				sitDown()
			}
		}
		if (rotationTimer != -1L) {
			rotationTimer -= dt
			if (rotationTimer < 0) {
				rotationTimer = -1L
				resetToFront()
			}
		}
		if (leaveTimer != -1L) {
			leaveTimer -= dt
			if (leaveTimer < 0) {
				leaveTimer = -1L
				resetToFront()
			}
		}
		if (wakeTimer != -1f) {
			wakeTimer -= dt
			if (wakeTimer < 0) {
				wakeTimer = -1f
				standUp()
			}
		}
		if (fidgetTimer != -1L) {
			fidgetTimer -= dt
			if (fidgetTimer < 0) {
				// Fidgeting rearms itself with a new 5 to 20 second delay each time.
				fidgetTimer = RandomUtils.randomIntRangeIn(fidgetDelayRange).toLong()
				resetPose()
			}
		}
		// Checked last so finish runs after every timer has been updated for this tick.
		if (standUp) {
			standUp = false
			finish()
		}
	}

	companion object {
		private val leaveDelayRange = Range(10000, 60000)
		private val turnDelayRange = Range(10000, 60000)
		private val fidgetDelayRange = Range(5000, 20000)
		private val wakeDelayRange = Range(200, 200)
	}

	private val contextHandler = object : ObjectEventListener<DeltaEvent> {
		override fun onEvent(e: DeltaEvent) {
			val d = e.delta as ContextDelta
			// Weather or full context changes re-check availability; other deltas are ignored.
			if (d.allChanged || d.weatherChanged) {
				updateLeavingTimer()
			}
		}
	}
}
