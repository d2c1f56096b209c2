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
     * The movement is always stopped. The script is finished only when it finishes on its own
     * (autoFinish).
     */
    @Override
    public void setup() {
        getState2().getCmdTransition().stop();
        if (getState2().isAutoFinish()) {
            getState2().finish();
        }
    }
}
