package yo.lib.mp.gl.landscape.arena.command

internal class WaitCommand(private val client: Command) : Command() {
    override val name3 = "wait"

    /**
     * Finishes at once if the client has already finished. It also finishes when the client's
     * finishEvent next fires.
     */
    override fun setup() {
        if (client.finished) {
            finish2()
        }
        client.finishEvent.once {
            finish2()
        }
        super.setup()
    }
}
