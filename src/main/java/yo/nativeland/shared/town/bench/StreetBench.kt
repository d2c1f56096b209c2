package yo.nativeland.shared.town.bench

import yo.nativeland.shared.town.man.Man
import yo.nativeland.shared.town.man.ManRouteScript
import yo.nativeland.shared.town.man.findRouteList
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetLife
import yo.nativeland.shared.town.man.StreetRouter

/**
 * Bench standing on a street. When a man's sitting script ends, a street route script is started for him.
 */
class StreetBench constructor(private val streetLife: StreetLife, private val street: RandomStreet, name: String?, distance: Float, seatCount: Int) : Bench(name, distance, seatCount) {

	init {
		// When a sitting script ends on a live man, seatMan routes him onward along this street.
		seatListener = Bench.SeatListener { seat, man -> seatMan(seat, man) }
	}

	private fun seatMan(seat: BenchSeat, man: Man) {
		val controller = streetLife.menController
		man.worldY = 0f
		val sitter = BenchSitter(street, seat)
		val script = controller.routeToSeat(man, sitter)
		val filter = StreetRouter()
		filter.route = street
		filter.candidates = man.x
		filter.companion = street.randomZ()
		val list = controller.getRouteFinder().findRouteList(filter, script)
		// The sitter goes first, ahead of the found route.
		list.add(0, sitter)
		man.runScript(ManRouteScript(man, list))
	}

	fun createBenchSitter(man: Man): BenchSitter? {
		// Null when the bench is disposed or no seat is free.
		val seat = assignSeat(man) ?: return null
		return BenchSitter(street, seat)
	}
}
