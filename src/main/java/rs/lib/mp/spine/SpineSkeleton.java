package rs.lib.mp.spine;

import rs.lib.mp.NativeHolder;
import rs.lib.mp.SpineApi;

/**
 * A facade for a native Spine skeleton. Like {@link SpineBone}, every call passes cptr to the
 * native side unchanged. Declared in Java so that the skin may be read as a property (skin) or
 * set with setSkin, by name or as a skin object.
 */
public final class SpineSkeleton {
    private final long cptr;

    public SpineSkeleton(long cptr) {
        this.cptr = cptr;
    }

    private static SpineApi api() {
        return NativeHolder.getNative().getSpineApi();
    }

    public String getSkin() {
        return api().skeletonGetSkin(cptr);
    }

    /** An empty name clears the skin. */
    public void setSkin(String name) {
        api().skeletonSetSkin(cptr, name);
    }

    public void setSkin(SpineSkin skin) {
        api().skeletonSetSkinObj(cptr, skin.getCptr());
    }

    /** Null when the skeleton has no skin of that name. */
    public SpineSkin findSkin(String name) {
        long skin = api().skeletonFindSkin(cptr, name);
        return skin == 0L ? null : new SpineSkin(skin);
    }

    /** Null when the skeleton has no bone of that name. */
    public SpineBone findBone(String name) {
        long bone = api().skeletonFindBone(cptr, name);
        return bone == 0L ? null : new SpineBone(bone, 0);
    }

    public boolean hasSlot(String name) {
        return api().skeletonHasSlot(cptr, name);
    }

    public void setAttachment(String slot, String attachment) {
        api().skeletonSetAttachment(cptr, slot, attachment);
    }

    public void setToSetupPose() {
        api().skeletonSetToSetupPose(cptr);
    }
}
