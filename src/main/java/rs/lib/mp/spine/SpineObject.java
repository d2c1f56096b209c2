package rs.lib.mp.spine;

import rs.core.event.FunctionSignal;
import rs.core.event.ObjectEventListener;
import rs.core.time.TimeController;
import rs.lib.mp.NativeHolder;
import rs.lib.mp.SpineApi;
import rs.lib.mp.math.Point2;
import rs.lib.mp.math.Vec4;
import rs.lib.mp.pixi.CustomRenderable;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.MpTexture;
import rs.lib.mp.pixi.Rect2;
import rs.lib.mp.pixi.StageRenderer;

/**
 * A Spine skeleton on the stage. The skeleton, its animation state and state data live in the
 * native library (see {@link SpineApi}); the native skeleton calls take the pair (renderer hash,
 * {@link #getSkeletonHandle()}). Where the skeleton was loaded without the native library
 * (handle -1) the object keeps its own bookkeeping (animations per track, attachments, mixes,
 * playing, the update signals) and draws nothing. Declared in Java so that callers may use either
 * accessor form (isPlaying / setPlaying, useCulling / setUseCulling).
 */
public class SpineObject extends DisplayObject implements CustomRenderable {
    public static final int TRACK_COUNT = 5;

    private final StageRenderer renderer;
    private final RsSpineManager spineManager;
    private final int rendererHash;

    private boolean loaded;
    private int skeletonHandle = -1;
    /** Native skeleton, animation state and state data. */
    private final long[] handles = new long[3];
    private String path = "";
    private String skelHash = "";
    private MpTexture texture;

    private boolean playing;
    private boolean useCulling = true;
    private float defaultMix;
    private final String[] trackAnimations = new String[TRACK_COUNT];
    private final java.util.HashMap<String, String> attachments = new java.util.HashMap<>();

    private final FunctionSignal<SpineObject> onPreUpdate = new FunctionSignal<>();
    private final FunctionSignal<SpineObject> onPostUpdate = new FunctionSignal<>();

    private TimeController ticker;
    private final ObjectEventListener<Long> tickListener = deltaMs -> update(deltaMs / 1000f);

    public SpineObject(StageRenderer renderer, RsSpineManager spineManager) {
        this.renderer = renderer;
        this.spineManager = spineManager;
        this.rendererHash = renderer.hashCode();
    }

    private static SpineApi api() {
        return NativeHolder.getNative().getSpineApi();
    }

    private boolean hasNative() {
        return skeletonHandle != -1;
    }

    /** Takes the native skeleton loaded for [path]; handle -1 means it was loaded without the native library. */
    void setLoaded(String path, int skeletonHandle, long[] handles, MpTexture texture) {
        this.path = path;
        this.skelHash = path + "#" + skeletonHandle;
        this.skeletonHandle = skeletonHandle;
        System.arraycopy(handles, 0, this.handles, 0, 3);
        this.texture = texture;
        loaded = true;
    }

    /** Takes over the skeleton that [other] loaded; [other] gives it up. */
    public void copyFrom(SpineObject other) {
        setLoaded(other.path, other.skeletonHandle, other.handles, other.texture);
        skelHash = other.skelHash;
        other.loaded = false;
        other.skeletonHandle = -1;
        other.texture = null;
    }

    public StageRenderer getRenderer() {
        return renderer;
    }

    public RsSpineManager getSpineManager() {
        return spineManager;
    }

    public int getRendererHash() {
        return rendererHash;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getSkeletonHandle() {
        return skeletonHandle;
    }

    public String getPath() {
        return path;
    }

    public String getSkelHash() {
        return skelHash;
    }

    public MpTexture getTexture() {
        return texture;
    }

    public SpineSkeleton getSkeleton() {
        return new SpineSkeleton(handles[0]);
    }

    public SpineAnimationState getState() {
        SpineAnimationState state = new SpineAnimationState(rendererHash);
        state.setCptr(handles[1]);
        return state;
    }

    public SpineAnimationData getStateData() {
        return new SpineAnimationData(handles[2]);
    }

    public FunctionSignal<SpineObject> getOnPreUpdate() {
        return onPreUpdate;
    }

    public FunctionSignal<SpineObject> getOnPostUpdate() {
        return onPostUpdate;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** A playing skeleton advances with its renderer's ticks while it is on the stage. */
    public void setPlaying(boolean value) {
        playing = value;
        bindTicker();
    }

    public boolean getUseCulling() {
        return useCulling;
    }

    public void setUseCulling(boolean value) {
        useCulling = value;
    }

    public float getDefaultMix() {
        return defaultMix;
    }

    /** The crossfade for animation pairs with no mix of their own. */
    public void setDefaultMix(float value) {
        defaultMix = value;
        if (hasNative()) api().animDataSetDefaultMix(handles[2], value);
    }

    /** The animation on [trackIndex] as last set here, or null. */
    public String getTrackAnimation(int trackIndex) {
        return trackAnimations[trackIndex];
    }

    public String getAnimation() {
        return trackAnimations[0];
    }

    /** Loops [name] on track 0. */
    public void setAnimation(String name) {
        setAnimation(0, name, true);
    }

    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop) {
        return setAnimation(trackIndex, name, loop, false);
    }

    /** With [wait] the animation is queued after the track's current one, else it replaces it. */
    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop, boolean wait) {
        trackAnimations[trackIndex] = name;
        if (!hasNative()) return new SpineTrackEntry(0L, rendererHash);
        SpineAnimationState state = getState();
        return wait ? state.addAnimation(trackIndex, name, loop, 0f) : state.setAnimation(trackIndex, name, loop);
    }

    /** The attachment of [slot] as last set here, or null. */
    public String getAttachment(String slot) {
        return attachments.get(slot);
    }

    /** An empty [attachment] clears the slot. */
    public void setAttachment(String slot, String attachment) {
        attachments.put(slot, attachment);
        if (hasNative()) api().skeletonSetAttachment(handles[0], slot, attachment);
    }

    /** Sets the colour (rgb) of the attachment in [slot], alpha kept opaque. */
    public void setAttachmentColor(String slot, int rgb) {
        if (!hasNative()) return;
        float[] color = {((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f, 1f};
        api().setColorForAttachment(rendererHash, skeletonHandle, slot, color);
    }

    /** Sets the alpha of the attachment in [slot], its colour left white. */
    public void setAttachmentColor(String slot, float alpha) {
        if (!hasNative()) return;
        api().setColorForAttachment(rendererHash, skeletonHandle, slot, new float[]{1f, 1f, 1f, alpha});
    }

    /** Sets the colour of the attachment in [slot] to [color] (r, g, b, a in 0..1). */
    public void setAttachmentColor(String slot, Vec4 color) {
        if (!hasNative()) return;
        api().setColorForAttachment(rendererHash, skeletonHandle, slot, color.getData().clone());
    }

    public void setSlotColorTransform(String slot, float[] colorTransform) {
        setSlotColorTransform(slot, colorTransform, false);
    }

    /**
     * [colorTransform] is a colour transform (multipliers r, g, b, a, then offsets r, g, b, a); with
     * [alsoAttachment] the attachment takes the colour as well.
     */
    public void setSlotColorTransform(String slot, float[] colorTransform, boolean alsoAttachment) {
        if (!hasNative()) return;
        float[] mult = {colorTransform[0], colorTransform[1], colorTransform[2], colorTransform[3]};
        float[] add = {colorTransform[4], colorTransform[5], colorTransform[6], colorTransform[7]};
        api().setColorForSlot(rendererHash, skeletonHandle, slot, mult, add, alsoAttachment);
    }

    /** The whole skeleton takes the object's colour transform. */
    @Override
    public void updateColorTransform() {
        float[] ct = getColorTransform();
        if (ct == null || !hasNative()) return;
        api().setColor(rendererHash, skeletonHandle,
                new float[]{ct[0], ct[1], ct[2], ct[3]}, new float[]{ct[4], ct[5], ct[6], ct[7]});
    }

    /** Advances the animations by [deltaSeconds] between the pre- and post-update signals. */
    public void update(float deltaSeconds) {
        onPreUpdate.dispatch(this);
        if (hasNative()) api().update(rendererHash, skeletonHandle, deltaSeconds);
        onPostUpdate.dispatch(this);
    }

    /** [mode] 0: the bounds of the current pose; 1: of the setup pose. Empty without the native skeleton. */
    public Rect2 getBounds(int mode) {
        if (!hasNative()) return new Rect2(0f, 0f, 0f, 0f);
        float[] r = new float[4];
        api().getBounds(rendererHash, skeletonHandle, mode, r);
        return new Rect2(r[0], r[1], r[2], r[3]);
    }

    public Point2 getBonePosition(String bone) {
        float[] p = new float[2];
        if (hasNative()) api().getBonePosition(rendererHash, skeletonHandle, bone, p);
        return new Point2(p[0], p[1]);
    }

    /** Where [bone] is at [trackTime] seconds of the current animation. */
    public Point2 getBonePosition(String bone, float trackTime) {
        float[] p = new float[2];
        if (hasNative()) api().getBonePositionForTime(rendererHash, skeletonHandle, bone, trackTime, p);
        return new Point2(p[0], p[1]);
    }

    public void setBonePosition(String bone, Point2 position) {
        if (hasNative()) api().setBonePosition(rendererHash, skeletonHandle, bone, position.getX(), position.getY());
    }

    public void setBoneScale(String bone, Point2 scale) {
        if (hasNative()) api().setBoneScale(rendererHash, skeletonHandle, bone, scale.getX(), scale.getY());
    }

    /**
     * Hangs [other]'s skeleton on [slot], following [bone]; [other] is then drawn with this one.
     */
    public void attachSkeletonToSlot(String slot, String bone, float mass, float scale, float angBias,
                                     float sx, float sy, float offsetX, float offsetY, float mixDuration,
                                     boolean discardSlot, SpineObject other) {
        if (!hasNative() || !other.hasNative()) return;
        api().attachSkeletonToSlot(rendererHash, skeletonHandle, slot, bone, mass, scale, angBias, sx, sy,
                offsetX, offsetY, other.rendererHash, other.skeletonHandle, mixDuration, discardSlot);
    }

    public void removeSkeletonFromSlot(String slot) {
        if (hasNative()) api().setSkeleton(rendererHash, skeletonHandle, slot, null);
    }

    @Override
    public void render(StageRenderer renderer) {
        if (hasNative() && isWorldVisible()) api().renderSkeleton(rendererHash, skeletonHandle, useCulling ? 1 : 0);
    }

    @Override
    protected void doStageAdded() {
        bindTicker();
    }

    @Override
    protected void doStageRemoved() {
        if (ticker != null) ticker.getOnTick().remove(tickListener);
        ticker = null;
    }

    private void bindTicker() {
        TimeController t = playing && getStage() != null ? renderer.getTicker() : null;
        if (t == ticker) return;
        if (ticker != null) ticker.getOnTick().remove(tickListener);
        ticker = t;
        if (t != null) t.getOnTick().add(tickListener);
    }

    @Override
    protected void doDispose() {
        doStageRemoved();
        if (hasNative()) api().freeSkeleton(rendererHash, skeletonHandle, true);
        skeletonHandle = -1;
        loaded = false;
        if (texture != null) texture.dispose();
        texture = null;
    }
}
