package yo.nativeland.village.commands;

import yo.lib.mp.gl.landscape.arena.command.Command;
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData;

public final class StayCommand extends Command {
    private final boolean infinite;
    private final String name;

    public StayCommand(boolean infinite) {
        this.infinite = infinite;
        this.name = "stay(infinite=" + infinite + ")";
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void update(float dt) {
    }

    @Override
    public void setup() {
        this.getState().getActor().setVisible(true);
        String pose = "stand";
        // Falls back to walk/stay for skeletons that have no stand animation.
        if (!this.getState().getSpineObject().getState().hasAnimation("stand")) {
            pose = "walk/stay";
        }

        // The pose loops, so it holds for as long as the command lasts.
        this.getState().getAnimationTracks().setAnimation(0, new AnimationData(pose, true, false, false, 0.0F, 0.0F, 0.0F, false, 252, null));
        // A finite stay finishes as soon as the pose is set; an infinite one never finishes
        // itself, since update is empty.
        if (!this.infinite) {
            this.finish();
        }

    }
}
