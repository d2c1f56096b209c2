/*
 * Per-bone animation track that holds child frames through DisplayContainer, along with a name, a
 * weight, an active flag, a transform and a point. The constructor gives the transform unit scale,
 * and neither the transform nor the point has a setter, so their getters always return these
 * instances.
 */
package rs.lib.mp.dragonBones.objects;

import rs.lib.mp.math.Point2;

public final class BoneTimeline extends DisplayContainer {
    public boolean active;
    private String name;
    private float weight;
    private TransformData transform;
    private Point2 point;

    public final String getName() {
        return this.name;
    }

    public final Point2 getPoint() {
        return this.point;
    }

    public final TransformData getTransform() {
        return this.transform;
    }

    public final void setName(String str) {
        this.name = str;
    }

    public final void setWeight(float f) {
        this.weight = f;
    }

    public BoneTimeline() {
        TransformData transform2 = new TransformData();
        transform2.scaleX = 1.0f;
        transform2.scaleY = 1.0f;
        this.transform = transform2;
        this.point = new Point2();
    }
}
