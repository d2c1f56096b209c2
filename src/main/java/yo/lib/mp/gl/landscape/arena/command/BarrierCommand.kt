package yo.lib.mp.gl.landscape.arena.command

class BarrierCommand : Command() {

	override fun update(elapsed: Float) {
		// Waits until every observer with an aiFunction reaches a Barrier. It then finishes the
		// others' current commands.
		for (other in state.observers) {
			if (other.aiFunction != null) {
				if (other.commandQueue.getCurrentType() != BarrierCommand::class) {
					return
				}
			}
		}
		for (other in state.observers) {
			if (other != state) {
				other.commandQueue.finishCurrent()
			}
		}
		finish()
	}

	override fun setup() {
	}

	override val name: String = "Barrier"
}
