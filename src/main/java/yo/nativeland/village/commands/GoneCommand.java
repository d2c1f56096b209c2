/*
 * Ends an actor in setup: it logs the name, empties the command queue and finishes the state, then
 * hides the arena actor.
 */
package yo.nativeland.village.commands;

import rs.core.MpLoggerKt;

import yo.lib.mp.gl.landscape.arena.command.Command;

public final class GoneCommand extends Command {
    private final String name = "gone";

    @Override
    public String getName3() {
        return this.name;
    }

    @Override
    public void setup() {
        MpLoggerKt.log("CommandGone for " + this.getState2().getArenaActor().getName());
        // The queue is cleared before finishing so that no pending command follows this one.
        this.getState2().getCommandQueue().clear();
        this.getState2().finish();
        // The actor ends invisible and suspended, with isShown set to false.
        this.getState2().getArenaActor().setVisible(false);
        this.getState2().getArenaActor().setShown(false);
        this.getState2().getArenaActor().setSuspended(true);
    }
}
