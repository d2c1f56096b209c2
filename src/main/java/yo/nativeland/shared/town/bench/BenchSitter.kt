/*
 * Turns a bench seat into a street stop whose x is the seat's height and whose z is the bench
 * depth; reaching it, by script or on entry, starts the sitting script.
 */
package yo.nativeland.shared.town.bench

import rs.core.task.CallbackTask
import rs.lib.mp.script.Script
import rs.lib.mp.script.TaskScript
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.street.BaseStreet
import yo.nativeland.shared.town.street.RandomStreet

/**
 * Street spot at a bench seat; reaching it starts the sitting script
 */
class BenchSitter(street: RandomStreet?, val seat: BenchSeat) : BaseStreet() {
	init {
		this.road = street
		this.x = seat.height
		this.z = seat.bench.worldZ
	}

	override fun createScript(man: BaseMan): Script {
		return TaskScript(CallbackTask {
			seat.bench.startSitScript(seat)
		})
	}

	override fun onManEnter(man: BaseMan) {
		// Skips restarting when this seat's own man already has his script running.
		if (seat.man === man && seat.scriptRunning) return
		seat.bench.startSitScript(seat)
	}
}
