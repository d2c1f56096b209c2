/*
 * Runs an arena script's commands one at a time. Callers queue commands, and each one is bound to
 * the script and started as it is added. update(dt) then drives the current command and takes the
 * next from the queue once the current one finishes. When the queue runs dry while the script is
 * running, the script's aiFunction or think is asked for more; otherwise an EmptyCommand
 * placeholder marks the processor as idle. cancel, or blocked, stops update until resume is called
 * or blocked is cleared.
 */
package yo.lib.mp.gl.landscape.arena.command

import kotlin.reflect.KClass
import rs.core.service.CrashReporter
import yo.lib.mp.gl.landscape.arena.ArenaScript

class CommandProcessor(private val script: ArenaScript) {
    val commands = ArrayList<Command>()
    val pendingCommands = ArrayList<Command>()
    /**
     * Starts as the idle placeholder, so current is never null; currentType holds the class the
     * idle checks compare against.
     */
    var current: Command = EmptyCommand(script)
        private set
    /**
     * The cast widens the type so later commands' classes fit. The value is the runtime class
     * unless a command reports its own type (see execute).
     */
    var currentType = EmptyCommand::class as KClass<*>
        private set
    /**
     * Counts nested setup calls made under execute; it is nonzero only while a command is being
     * set up.
     */
    private var executionDepth = 0
    private var frozen = false
    /** Set by cancel(): update runs no command until resume(). */
    private var halted = false
    /** While true (the script waits on a callback), update runs no command. */
    var blocked = false

    /** The command running now (the queue's head once taken off it). */
    val activeCommands: List<Command> get() = listOf(current)

    private inner class EmptyCommand(script: ArenaScript) : Command() {
        override val name3 = "empty"

        // Set here because the placeholder is built in the field initialiser, before execute ever
        // binds it.
        init {
            state2 = script
        }
    }

    fun removeWhere(predicate: (Command) -> Boolean): Boolean = commands.removeAll(predicate)
    fun clear() = commands.clear()

    fun add(cmd: Command) {
        checkNotFrozen()
        commands.add(cmd)
        cmd.state2 = script
        cmd.start()
        script.setFrozen(false)
    }

    fun addAllAt(i: Int, cmds: List<Command>) {
        checkNotFrozen()
        commands.addAll(i, cmds)
        cmds.forEach {
            it.state2 = script
            it.start()
        }
        script.setFrozen(false)
    }

    fun addAll(cmds: List<Command>) {
        checkNotFrozen()
        commands.addAll(cmds)
        cmds.forEach {
            it.state2 = script
            it.start()
        }
        script.setFrozen(false)
    }

    fun addPending(cmd: Command) {
        checkNotFrozen()
        pendingCommands.add(cmd)
        cmd.state2 = script
        cmd.start()
        script.setFrozen(false)
    }

    /**
     * Pending commands go before the queue by default (index 0), or after it with append. For
     * example, queue [A] and pending [P] give [P, A].
     */
    fun flushPending(append: Boolean = false) {
        val index = if (append) commands.size else 0
        if (!pendingCommands.isEmpty()) {
            checkNotFrozen()
        }
        commands.addAll(index, pendingCommands)
        pendingCommands.clear()
        script.setFrozen(false)
    }

    /** The first queued command of [type], or null. */
    fun findCommand(type: KClass<*>): Command? = commands.firstOrNull { type.isInstance(it) }

    /**
     * Marks the queued and the running commands cancelled, drops the queue, finishes the running
     * one and halts: cancel, then resume, restarts a queue from the script's AI.
     */
    fun cancel() {
        commands.forEach { it.isCancelled = true }
        current.isCancelled = true
        commands.clear()
        pendingCommands.clear()
        halted = true
        finishCurrent()
    }

    fun resume() {
        halted = false
        processQueue()
    }

    /** Empties both queues and leaves the processor idle. */
    fun reset() {
        commands.clear()
        pendingCommands.clear()
        finishCurrent()
        execute(EmptyCommand(script))
    }

    fun finishCurrent() {
        if (current.finished) return
        current.finish2()
    }

    fun isEmpty2(): Boolean = commands.isEmpty()

    fun isExecuting(): Boolean = executionDepth != 0

    /**
     * Collects the leading run of [type] but returns only its first element: the queue head if it
     * is of [type], else null.
     */
    fun getLeadingOfType(type: KClass<*>): Command? {
        val list = ArrayList<Command>()
        for (cmd in commands) {
            if (!type.isInstance(cmd)) break
            list.add(cmd)
        }
        return list.firstOrNull()
    }

    /**
     * Returns true when a live command is current afterwards and false when idle. With force
     * false, an unfinished real command is left running. Commands that finish inside their own
     * setup are passed over by the loop.
     */
    fun processQueue(force: Boolean = true): Boolean {
        if (!current.finished) {
            if (!force && currentType != EmptyCommand::class) return false
            current.finish2()
        }
        while (true) {
            if (commands.isEmpty()) {
                if (script.isRunning) {
                    // The AI hook may queue commands, or run the queue itself, which the check
                    // below handles.
                    script.aiFunction?.invoke(script) ?: script.think()
                }
                // A think step that ran the queue itself has already started its command.
                if (commands.isEmpty() && !current.finished && currentType != EmptyCommand::class) return true
                if (commands.isEmpty()) {
                    if (currentType != EmptyCommand::class) {
                        execute(EmptyCommand(script))
                    }
                    return false
                }
            }
            execute(commands.removeFirst())
            if (!current.finished) return true
        }
    }

    fun execute(cmd: Command) {
        cmd.state2 = script
        current = cmd
        // A command whose type is the base Command class is known by its runtime class.
        currentType = if (cmd.type == Command::class) cmd::class else cmd.type
        script.setState(current)
        // isExecuting reports true for the length of setup.
        executionDepth++
        if (script.isPrepared()) {
            current.prepared = true
        }
        current.setup()
        executionDepth--
    }

    fun setFrozen(value: Boolean) {
        frozen = value
    }

    fun update(dt: Float) {
        if (halted || blocked) return
        while (true) {
            // The placeholder never counts as running, so a queued command is picked up even while
            // the placeholder is unfinished.
            if (current.finished || currentType == EmptyCommand::class) {
                if (!processQueue()) {
                    return
                }
            }
            current.update2(dt)
            // A command that finishes in update2 lets the loop move to the next one in the same
            // frame.
            if (!current.finished) return
        }
    }

    private fun checkNotFrozen() {
        // Only logs; the add still goes ahead.
        if (frozen) {
            CrashReporter.log("CommandProcessor is frozen")
        }
    }
}
