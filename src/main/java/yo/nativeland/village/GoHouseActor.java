package yo.nativeland.village;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.nativeland.village.commands.WaitDoorCommand;
import yo.nativeland.village.human.ScriptHuman;

import kotlin.Pair;

public class GoHouseActor extends BaseVillageActivity {
    private Pair houseTarget;
    private boolean turnsAllowed = true;

    public GoHouseActor() {
        // Priority 2; the activity runs once.
        this.setPriority(2);
        this.setRepeatCount(1);
    }

    @Override
    protected ScriptHuman createScript() {
        return new ScriptHuman("goHouse") {
            @Override
            protected void setupScene() {
                // The door wait is queued ahead of the home-in command, so it runs first.
                ArenaScript.addCommand$default(this, new WaitDoorCommand(), null, 2, null);
                ScriptHuman.HomeInCommand homeIn = this.getHuman().createHomeInCommand();
                GoHouseActor activity = GoHouseActor.this;
                // The animation pair is set only when a target exists; otherwise homeIn keeps its
                // own.
                if (activity.getHouseTarget() != null) {
                    Pair houseTarget = activity.getHouseTarget();
                    homeIn.setAnimPair(houseTarget);
                }

                // Leaving follows turnsAllowed, which starts true.
                homeIn.setLeaveAllowed(activity.isTurnsAllowed());
                ArenaScript.addCommand$default(this, homeIn, null, 2, null);
                // Runs only after both commands are queued.
                this.processCommandQueue();
            }
        };
    }

    public final Pair getHouseTarget() {
        return this.houseTarget;
    }

    public final boolean isTurnsAllowed() {
        return this.turnsAllowed;
    }
}
