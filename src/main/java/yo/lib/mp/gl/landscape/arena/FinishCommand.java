package yo.lib.mp.gl.landscape.arena;

public class FinishCommand extends yo.lib.mp.gl.landscape.arena.command.Command {
    private final String label = "finish";

    public FinishCommand() {
    }

    @Override
    public String getName3() {
        return label;
    }

    @Override
    public void update2(float nowSeconds) {

    }

    /**
     * The diagonal animation is always stopped. The state is finished only when boundsAnimation is
     * set.
     */
    @Override
    public void setup() {
        getState2().isDiagonalAnimation().stop();
        if (getState2().boundsAnimation) {
            getState2().finish();
        }
    }
}
