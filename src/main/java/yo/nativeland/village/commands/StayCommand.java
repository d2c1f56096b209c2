/*
 * Shows the actor standing. Setup plays stand on track 0, falling back to walk/stay when the
 * skeleton has no stand animation. A finite stay finishes at once; an infinite one never finishes
 * itself, since update2 does nothing.
 */
package yo.nativeland.village.commands;

import yo.lib.mp.gl.landscape.arena.command.Command;

public final class StayCommand extends Command {
    private final boolean infinite;
    private final String name;

    public StayCommand(boolean infinite) {
        this.infinite = infinite;
        this.name = "stay(infinite=" + infinite + ")";
    }

    @Override
    public String getName3() {
        return this.name;
    }

    @Override
    public void update2(float dt) {
    }

    @Override
    public void setup() {
        this.getState2().getActor().setVisible(true);
        String pose = "stand";
        if (!this.getState2().getSpineObject().getState().hasAnimation("stand")) {
            pose = "walk/stay";
        }

        this.getState2().getAnimationTracks().playAnimation(0, pose, true, false);
        if (!this.infinite) {
            this.finish2();
        }

    }
}
