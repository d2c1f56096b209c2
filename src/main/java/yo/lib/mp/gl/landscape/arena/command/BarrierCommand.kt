/*
 * Holds each observer script until every observer with an aiFunction is running a barrier, then
 * finishes the other observers' current commands and itself.
 */
package yo.lib.mp.gl.landscape.arena.command

class BarrierCommand : Command() {

	override fun update2(elapsed: Float) {
		for (other in state2.observers) {
			if (other.aiFunction != null) {
				if (other.commandQueue.currentType != BarrierCommand::class) {
					return
				}
			}
		}
		for (other in state2.observers) {
			if (other != state2) {
				other.commandQueue.finishCurrent()
			}
		}
		finish2()
	}

	override fun setup() {
	}

	override val name3: String = "Barrier"
}
