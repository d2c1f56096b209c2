/*
 * One-shot command: setup stores its flag in the state's cancelled field and finishes at once. Its
 * name shows the flag, for example disableTurns(true).
 */
package yo.nativeland.village.commands;

import yo.lib.mp.gl.landscape.arena.command.Command;

public final class DisableTurnsCommand extends Command {
    private final boolean turnsDisabled;
    private final String label;

    public DisableTurnsCommand(boolean turnsDisabled) {
        this.turnsDisabled = turnsDisabled;
        this.label = "disableTurns(" + turnsDisabled + ")";
    }

    @Override
    public String getName3() {
        return this.label;
    }

    @Override
    public void setup() {
        this.getState2().setCancelled(this.turnsDisabled);
        this.finish2();
    }
}
