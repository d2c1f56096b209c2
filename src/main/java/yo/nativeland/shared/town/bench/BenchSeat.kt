package yo.nativeland.shared.town.bench

import yo.nativeland.shared.town.man.BaseMan

/**
 * Bench seat which contains a man sitting on it
 */
class BenchSeat(@JvmField var bench: Bench) {
	/**
	 * World X of a man sitting on the seat.
	 * It is set by the bench according to bench.screenXRange
	 */
	var height = 0f

	/**
	 * Occupied exactly while man is set. scriptRunning separately marks a started sitting script.
	 */
	val isOccupied get() = man != null

	@JvmField
	var man: BaseMan? = null

	@JvmField
	var scriptRunning = false
}
