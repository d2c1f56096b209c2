/*
 * One keyframe of a bone timeline, placed and timed in frames, holding start and end transforms
 * and start and end points. The constructor allocates all four, and the points have no setters, so
 * their getters never return null; visibility defaults to true.
 */
package rs.lib.mp.dragonBones.objects;

import rs.lib.mp.math.Point2;

public final class BoneFrame extends NamedObject {
    private boolean visible = true;
    /** In frames. */
    public float duration;
    /** The frame's start in its timeline, in frames. */
    public int position;
    public TransformData startTransform;
    public TransformData endTransform;
    private Point2 startPoint;
    private Point2 endPoint;

    public final Point2 getStartPoint() {
        return this.startPoint;
    }

    public final Point2 getEndPoint() {
        return this.endPoint;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public BoneFrame() {
        this.startTransform = new TransformData();
        this.endTransform = new TransformData();
        this.startPoint = new Point2();
        this.endPoint = new Point2();
    }
}
