/*
 * Timeline container adding a label, an active flag and a weight; the label has a getter, the
 * weight only a setter.
 */
package rs.lib.mp.dragonBones.objects;

public final class TimelineData extends DisplayContainer {
    private String label;
    public boolean active;
    private float weight;

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String str) {
        this.label = str;
    }

    public final void setWeight(float f) {
        this.weight = f;
    }
}
