package yo.lib.mp.gl.landscape.arena.command

internal class WaitCommand(private val client: Command) : Command() {
    override val name3 = "wait"

    /**
     * Finishes at once if the client has already finished. It also finishes when the client's
     * actor calls the detach lambda.
     */
    override fun setup() {
        if (client.finished) {
            finish2()
        }
        client.finishEvent.detachLambda {
            finish2()
        }
        super.setup()
    }
}
