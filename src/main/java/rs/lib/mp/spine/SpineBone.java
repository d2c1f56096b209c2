package rs.lib.mp.spine;

import rs.lib.mp.NativeHolder;

/**
 * <b>SpineBone</b>
 * a facade for a native Spine bone
 */
public final class SpineBone {

    /**
     * Native address of the bone; 0 means there is no bone.
     */
    private final long cptr;
    private final int rendererHash;

    public SpineBone(long cptr, int rendererHash) {

        this.cptr = cptr;
        this.rendererHash = rendererHash;

        // Worked out once here, because cptr never changes after construction.
        this.isNull = cptr == 0L;

    }

    public final long getCptr() {
        return this.cptr;
    }

    public final int getRendererHash() {
        return this.rendererHash;
    }

    /**
     * Returns the scale of the bone.
     * <p>
     * return the current scale
     */
    public final float getScale() {
        // Every accessor passes cptr to the native side unchanged, even when it is 0.
        return NativeHolder.INSTANCE.getNative().getSpineApi().boneGetScale(this.cptr);
    }

    /**
     * Returns the world X of the bone.
     * <p>
     * return the current world x position
     */
    public final float getWorldX() {
        return NativeHolder.INSTANCE.getNative().getSpineApi().boneGetWorldX(this.cptr);
    }

    /**
     * Returns the world Y of the bone.
     * <p>
     * return the current world y position
     */
    public final float getWorldY() {
        return NativeHolder.INSTANCE.getNative().getSpineApi().boneGetWorldY(this.cptr);
    }

    /**
     * Returns the bone's LocalX.
     * <p>
     * return the current local x position
     */
    public final float getX() {
        return NativeHolder.INSTANCE.getNative().getSpineApi().boneGetX(this.cptr);
    }

    /**
     * Returns the bone's LocalY.
     * <p>
     * return the current local y position
     */
    public final float getY() {
        return NativeHolder.INSTANCE.getNative().getSpineApi().boneGetY(this.cptr);
    }

    public final boolean isActive() {
        return NativeHolder.INSTANCE.getNative().getSpineApi().boneIsActive(this.cptr);
    }

    private final boolean isNull;

    /**
     * Check this before using the other accessors on a bone that may be missing.
     */
    public final boolean isNull() {
        return this.isNull;
    }

    public final void setActive(boolean active) {
        NativeHolder.INSTANCE.getNative().getSpineApi().boneSetActive(this.cptr, active);
    }

    public final void setScaleX(float value) {
        NativeHolder.INSTANCE.getNative().getSpineApi().boneSetScaleX(this.cptr, value);
    }

    public final void setScaleY(float value) {
        NativeHolder.INSTANCE.getNative().getSpineApi().boneSetScaleY(this.cptr, value);
    }

    /**
     * Sets the world X of the bone.
     * <p>
     * x the current world x position
     */
    public final void setWorldX(float value) {
        // This writes a world coordinate; setX and setY write the bone-local position instead.
        NativeHolder.INSTANCE.getNative().getSpineApi().boneSetWorldX(this.cptr, value);
    }

    /**
     * Sets the world Y of the bone.
     * <p>
     * y the current world y position
     */
    public final void setWorldY(float value) {
        NativeHolder.INSTANCE.getNative().getSpineApi().boneSetWorldY(this.cptr, value);
    }

    /**
     * Sets the bone's LocalX.
     * <p>
     * x the current local x position
     */
    public final void setX(float value) {
        NativeHolder.INSTANCE.getNative().getSpineApi().boneSetX(this.cptr, value);
    }

    /**
     * Sets the bone's LocalY.
     * <p>
     * y the current local y position
     */
    public final void setY(float value) {
        NativeHolder.INSTANCE.getNative().getSpineApi().boneSetY(this.cptr, value);
    }

}
