package yo.lib.mp.gl.landscape.arena.command

class ParallelCommand(private vararg val commands: Command) : Command() {

	override fun update(elapsed: Float) {
		// Finishes only once every child has finished. Finished children are no longer updated.
		var f = true
		for (command in commands) {
			f = f && command.finished
			if (command.finished) continue
			command.update(elapsed)
		}
		if (f) {
			finish()
		}
	}

	override fun setup() {
		// Children get state here, so setup must run before their update.
		for (command in commands) {
			command.state = state
			command.setup()
		}
	}

	override val name: String = "Parallel"
}
