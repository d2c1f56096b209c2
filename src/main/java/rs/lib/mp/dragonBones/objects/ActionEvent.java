/*
 * Named action event with an enabled flag, true by default, and a count; both can only be set.
 */
package rs.lib.mp.dragonBones.objects;

public final class ActionEvent extends NamedObject {
    private boolean enabled = true;
    private int count;


    public final void setCount(int count) {
        this.count = count;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
