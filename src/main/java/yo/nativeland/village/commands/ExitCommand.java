/*
 * Removes an actor from the arena. Setup logs the actor, dispatches a disappear event that carries
 * the state, empties the command queue and marks the actor exited. It then finishes the state when
 * auto-finish allows.
 */
package yo.nativeland.village.commands;

import rs.core.MpLoggerKt;

import yo.lib.mp.gl.landscape.arena.EventDispatcher;
import yo.lib.mp.gl.landscape.arena.command.Command;

public final class ExitCommand extends Command {
    private final String name = "exit";
    /**
     * This stays true within this class, so finishing depends only on the state's auto-finish
     * flag.
     */
    private boolean exitOnFinish = true;

    @Override
    public String getName3() {
        return this.name;
    }

    @Override
    public void setup() {
        MpLoggerKt.log("CommandExit for " + this.getState2().getArenaActor().getName());
        this.getState2().getArenaActor().getArenaConfig().dispatch(new EventDispatcher.Event("disappear", this.getState2(), 0, false, false), 0);
        this.getState2().getCommandQueue().clear();
        this.getState2().getActor().exited();
        if (this.exitOnFinish && this.getState2().isAutoFinish()) {
            this.getState2().finish();
        }

    }
}
