/*
 * Runs several commands together under one script. setup gives each its state2 before setting it
 * up. update2 steps the unfinished ones and finishes once all had finished at the start of a call,
 * so this happens one call after the last finishes.
 */
package yo.lib.mp.gl.landscape.arena.command

class ParallelCommand(private vararg val commands: Command) : Command() {

	override fun update2(elapsed: Float) {
		var f = true
		for (command in commands) {
			f = f && command.finished
			if (command.finished) continue
			command.update2(elapsed)
		}
		if (f) {
			finish2()
		}
	}

	override fun setup() {
		for (command in commands) {
			command.state2 = state2
			command.setup()
		}
	}

	override val name3: String = "Parallel"
}
