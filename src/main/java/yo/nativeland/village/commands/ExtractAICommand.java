/*
 * One-shot command that extracts the AI from the shared state during setup and then finishes
 * itself.
 */
package yo.nativeland.village.commands;

import yo.lib.mp.gl.landscape.arena.command.Command;

public final class ExtractAICommand extends Command {
    private final String name = "extractAI";

    @Override
    public String getName3() {
        return this.name;
    }

    @Override
    public void setup() {
        this.getState2().extractAI();
        this.finish2();
    }
}
