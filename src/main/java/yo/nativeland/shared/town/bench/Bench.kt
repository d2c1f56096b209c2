/*
 * Manages the seats of a one- or two-seat bench: hands out seats to men, places them along
 * screenXRange, and frees a seat either through releaseSeat or when its man is disposed.
 * occupySeat subscribes to the man's onDisposed event and releaseSeat unsubscribes, so the
 * subscription lasts as long as the occupancy. Availability combines disposal with a weather check
 * that reads the landscape context.
 */
package yo.nativeland.shared.town.bench

import java.util.ArrayList
import kotlin.random.Random

import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.gl.actor.ActorEvent

import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.nativeland.shared.town.man.BaseMan

open class Bench(name: String?, distance: Float, seatCount: Int): GroundPart2(name, distance) {

	fun interface SeatListener {
		fun onSeatOccupied(seat: BenchSeat, man: BaseMan)
	}

	@JvmField
	var seatListener: SeatListener? = null
	/**
	 * 3D coordinate in the world. Used for men positioning
	 */
	@JvmField
	var worldZ = 0f

	/**
	 * Passed to the projector together with worldZ to get the worldY of a sitting man
	 */
	@JvmField
	var worldX = 0f

	/**
	 * Must be set before a seat is occupied; occupySeat reads it.
	 */
	lateinit var screenXRange: FloatRange
	var spacing = .5f

	private var minWindSpeed = -15f
	private var weatherCheckEnabled = true

	val seats = ArrayList<BenchSeat>(seatCount).apply {
		for (i in 0 until seatCount) add(i, BenchSeat(this@Bench))
	}

	val seatCount: Int
		get() = seats.size

	/**
	 * Frees the seat when its man is disposed
	 */
	private val manDisposedListener: ObjectEventListener<ActorEvent> = object : ObjectEventListener<ActorEvent> {
		override fun onEvent(e: ActorEvent) {
			val event = e.actor as BaseMan
			// A disposed man is expected to sit here; otherwise this throws.
			val seat = findSeat(event) ?: throw IllegalStateException("seat not found for man")
			releaseSeat(seat)
		}
	}

	/**
	 * True while at least one seat is free; e.g. two seats with one occupied gives 2 != 1.
	 */
	val isOccupancyChanged: Boolean
		get() {
			val occupiedCount = countOccupied()
			return seats.size != occupiedCount
		}

	val isAvailable: Boolean get() = !isDisposed && (!weatherCheckEnabled || isWeatherOk())

	/**
	 * Unsubscribes from the man and frees the seat
	 */
	fun releaseSeat(seat: BenchSeat) {
		// Throws on an empty seat, so callers release only occupied seats.
		val man = seat.man ?: throw IllegalStateException("Required value was null.")
		man.onDisposed.remove(manDisposedListener)
		seat.scriptRunning = false
		seat.man = null
	}

	/**
	 * Returns null if no seat available.
	 */
	fun assignSeat(man: BaseMan): BenchSeat? {
		if (isDisposed) return null
		// Only one- and two-seat benches are handled; any other count, including zero after
		// clearSeats, logs and returns null.
		if (seats.size == 1) {
			return occupySeat(man, 0)
		}
		if (seats.size != 2) {
			severe("Unexpected seat count, value=" + seats.size)
			return null
		}
		if (countOccupied() == 0) {
			return occupySeat(man, if (Random.nextFloat() < 0.5) 0 else 1)
		}
		// take the other seat when the first one is occupied
		val i = if (seats[0].isOccupied) 1 else 0
		return occupySeat(man, i)
	}

	/**
	 * Access seat. Returns null if seat is occupied
	 */
	fun occupySeat(man: BaseMan, i: Int): BenchSeat? {
		val seat: BenchSeat = seats[i]
		if (seat.isOccupied) return null

		seat.man = man
		man.onDisposed.add(manDisposedListener)

		// One seat sits at screenXRange.start; with two, seat 0 takes the end and seat 1 the
		// middle.
		if (seats.size == 1) {
			seat.height = screenXRange.start
		}
		if (seats.size == 2) {
			when (i) {
				0 -> seat.height = screenXRange.end
				else -> seat.height = screenXRange.middle
			}
		}
		return seat
	}

	fun setWeatherCheckEnabled(isEnabled: Boolean) {
		this.weatherCheckEnabled = isEnabled
	}

	fun startSitScript(seat: BenchSeat) {
		val script = BenchSittingScript(this, seat)
		val man = seat.man ?: throw IllegalStateException("Required value was null.")
		man.runScript(script)
	}

	private fun countOccupied(): Int {
		var count = 0
		for (seat in seats) {
			if (seat.isOccupied) count++
		}
		return count
	}

	private fun findSeat(man: BaseMan): BenchSeat? {
		for (seat in seats) {
			if (seat.man === man) return seat
		}
		return null
	}

	private fun isWeatherOk(): Boolean {
		val weather = landscapeContext.weather
		val wind = weather.feelsLike.get()
		val precipitation = weather.sky.precipitation

		// Rain or snow, or a feelsLike value below -15, makes the bench unavailable unless the
		// check is disabled.
		return !precipitation.isRain() && !precipitation.isSnow() && wind >= minWindSpeed
	}

	fun clearSeats() {
		val n = seats.size
		for (i in 0 until n) {
			val seat: BenchSeat = seats[i]
			if (seat.isOccupied) {
				releaseSeat(seat)
			}
		}
		seats.clear()
	}
}
