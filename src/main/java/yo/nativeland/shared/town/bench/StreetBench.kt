/*
 * Bench on a street that, once a man's sitting script ends normally, routes him from his current x
 * at a random street depth to a finish picked by the men controller, with a BenchSitter for his
 * seat placed first in the route.
 */
package yo.nativeland.shared.town.bench

import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.ManRouteScript
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetLife
import yo.nativeland.shared.town.street.StreetLocation

/**
 * Bench standing on a street. When a man's sitting script ends, a street route script is started for him.
 */
class StreetBench constructor(private val streetLife: StreetLife, private val street: RandomStreet, name: String?, distance: Float, seatCount: Int) : Bench(name, distance, seatCount) {

	init {
		seatListener = Bench.SeatListener { seat, man -> seatMan(seat, man) }
	}

	private fun seatMan(seat: BenchSeat, man: BaseMan) {
		val controller = streetLife.menController
		man.worldY = 0f
		val sitter = BenchSitter(street, seat)
		val finish = controller.randomiseRouteFinish(man, sitter)
		val start = StreetLocation()
		start.road = street
		start.x = man.worldX
		start.z = street.randomZ()
		val list = controller.routeFinder.findRoute(start, finish)
		list.add(0, sitter)
		man.runScript(ManRouteScript(man, list))
	}

	fun createBenchSitter(man: BaseMan): BenchSitter? {
		// Null when the bench is disposed, full or has an unsupported seat count.
		val seat = assignSeat(man) ?: return null
		return BenchSitter(street, seat)
	}
}
