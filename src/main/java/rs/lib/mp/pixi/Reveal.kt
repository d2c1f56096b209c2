package rs.lib.mp.pixi

/** A [Task] started on its own: [mode] is the state ([Task.SHOW] or [Task.HIDE]) that [start] runs. */
class Reveal(dob: DisplayObject) : Task(dob) {
    var mode = SHOW

    fun start() {
        setState(mode)
        update()
    }
}
