/*
 * Shared state for an armature node: a name, user data, local, global and temporary transforms, a
 * parent Bone, and visible, dirty, changed and enabled flags. The constructor creates all three
 * transforms, gives the temporary one unit scale, calls the abstract setVisible and setUserData
 * hooks, and then sets dirty, changed and enabled to true. reset drops the user data, the global
 * transform and the parent, and passes null to the subclass through setUserData.
 */
package rs.lib.mp.dragonBones;

import rs.lib.mp.dragonBones.objects.TransformData;

public abstract class ArmatureBase {
    private TransformData globalTransform;
    private TransformData localTransform;
    private TransformData tempTransform;
    private String name;
    private Object userData;
    private boolean dirty;
    private boolean hasChanged;
    private boolean enabled;
    private Bone parentArmature = null;
    private boolean visible = true;

    public ArmatureBase() {
        this.globalTransform = new TransformData();
        this.localTransform = new TransformData();
        this.tempTransform = new TransformData();
        this.tempTransform.scaleY = 1.0f;
        this.tempTransform.scaleX = 1.0f;
        // Subclass overrides run here, during construction and before the subclass's own field
        // initializers.
        setVisible(true);
        setUserData(null);
        this.parentArmature = null;
        this.userData = null;
        this.dirty = true;
        this.hasChanged = true;
        this.enabled = true;
    }

    public abstract void setUserData(Armature armature);

    public abstract void setVisible(boolean visible);

    public void reset() {
        this.userData = null;
        // Only the global transform is released; the local and temporary transforms stay in place.
        this.globalTransform = null;
        setUserData(null);
        this.parentArmature = null;
    }

    public final String getName() {
        return this.name;
    }

    public final TransformData getLocalTransform() {
        return this.localTransform;
    }

    public final Bone getParentArmature() {
        return this.parentArmature;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public final void setChanged(boolean changed) {
        this.hasChanged = changed;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setParentArmature(Bone bone) {
        this.parentArmature = bone;
    }
}
