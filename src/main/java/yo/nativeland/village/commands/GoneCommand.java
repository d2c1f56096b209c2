package yo.nativeland.village.commands;

import rs.core.MpLoggerKt;

import yo.lib.mp.gl.landscape.arena.command.Command;

public final class GoneCommand extends Command {
    private final String name = "gone";

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setup() {
        MpLoggerKt.log("CommandGone for " + this.getState().getArenaActor().getName());
        // Pending commands are dropped before the state finishes.
        this.getState().getCommandQueue().clear();
        this.getState().finish();
        // The actor ends invisible and suspended, with hidden set to false.
        this.getState().getArenaActor().setVisible(false);
        this.getState().getArenaActor().setHidden(false);
        this.getState().getArenaActor().setSuspended(true);
    }
}
