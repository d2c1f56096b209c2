package yo.nativeland.village.commands;

import rs.core.MpLoggerKt;

import yo.lib.mp.gl.landscape.arena.EventDispatcher;
import yo.lib.mp.gl.landscape.arena.command.Command;

public final class ExitCommand extends Command {
    private final String name = "exit";
    private boolean exitOnFinish = true;

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setup() {
        MpLoggerKt.log("CommandExit for " + this.getState().getArenaActor().getName());
        // The disappear event is dispatched before the queue is cleared.
        EventDispatcher.dispatch$default(this.getState().getArenaSettings(), new EventDispatcher.Event("disappear", this.getState(), 0, false, false, 28, null), 0, 2, null);
        // Drops all pending commands for this state.
        this.getState().getCommandQueue().clear();
        this.getState().getActor().exited();
        // The state finishes only when both flags hold; otherwise it keeps running after the exit.
        if (this.exitOnFinish && this.getState().boundsAnimation) {
            this.getState().finish();
        }

    }
}
