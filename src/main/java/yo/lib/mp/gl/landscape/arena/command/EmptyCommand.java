/*
 * Command with no work: setup calls finish2 right away, so the command completes as soon as it is
 * set up.
 */
package yo.lib.mp.gl.landscape.arena.command;

public final class EmptyCommand extends Command {
    private final String label;

    public EmptyCommand() {
        this.label = "empty";
    }

    @Override
    public String getName3() {
        return label;
    }

    @Override
    public void setup() {
        finish2();
    }
}
