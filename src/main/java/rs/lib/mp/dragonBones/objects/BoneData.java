/*
 * Description of one bone: a name, parent name and length, inherit-scale and visibility flags,
 * plus origin and transform data created per instance; reset does nothing.
 */
package rs.lib.mp.dragonBones.objects;

public final class BoneData {
    public String name;
    public boolean inheritScale;
    public boolean visible = true;
    public TransformData origin = new TransformData();

    private String parentName;
    private float length;
    private TransformData transform = new TransformData();

    public final TransformData getTransform() {
        return transform;
    }

    public final void reset() {
    }

    public final void setLength(float f) {
        this.length = f;
    }

    public final void setParentName(String str) {
        this.parentName = str;
    }
}
