/*
 * Sends a villager home. When its script is entered, it queues a door wait, then a home-in
 * command, and then runs the queue. The home-in command takes its animation pair from houseTarget
 * when one is set, and its leave permission from turnsAllowed.
 */
package yo.nativeland.village;

import yo.lib.mp.gl.landscape.arena.ArenaScript;
import yo.nativeland.village.commands.WaitDoorCommand;
import yo.nativeland.village.human.HomeInCommand;
import yo.nativeland.village.human.ScriptHuman;

import kotlin.Pair;

public class GoHouseActor extends BaseVillageActivity {
    private Pair houseTarget;
    private boolean turnsAllowed = true;

    public GoHouseActor() {
        this.setPriority(2);
        this.setRepeat(1);
    }

    @Override
    protected ScriptHuman createScript() {
        return new ScriptHuman("goHouse") {
            @Override
            public void onEnterHook() {
                this.addCommand(new WaitDoorCommand(), null);
                HomeInCommand homeIn = this.getHuman().createHomeInCommand();
                GoHouseActor activity = GoHouseActor.this;
                // Without a target, the home-in command keeps whatever animation pair the human
                // created it with.
                if (activity.getHouseTarget() != null) {
                    Pair houseTarget = activity.getHouseTarget();
                    homeIn.setAnimPair(houseTarget);
                }

                homeIn.setLeaveAllowed(activity.isTurnsAllowed());
                this.addCommand(homeIn, null);
                // The queue is processed only after both adds, so the door wait stays ahead of
                // entering the house.
                this.getCommandQueue().processQueue(true);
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
