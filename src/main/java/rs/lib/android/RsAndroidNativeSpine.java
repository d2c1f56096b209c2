/*
 * Binds SpineApi to native code, and every method here is native. Callers pass back handles from
 * earlier native calls. Manager and composite-skin handles go to their destroy calls, set and add
 * calls return track-entry handles, and skeletonFindBone and skeletonFindSkin return bone and skin
 * handles. Several void methods hand results back through arrays the caller allocates.
 */
package rs.lib.android;

import rs.lib.mp.SpineApi;
import rs.lib.mp.spine.SpineAnimationStateListener;

public final class RsAndroidNativeSpine implements SpineApi {
    /**
     * The returned long is the skin handle that skinAddChild and destroyCompositeSkin take, and
     * name is the only input.
     */
    @Override
    public native long  createCompositeSkin(String name);

    /**
     * skin is a handle from createCompositeSkin, and child is a second long handle to add to it.
     */
    @Override
    public native void  skinAddChild(long skin, long child);

    @Override
    public native void  destroyCompositeSkin(long skin) ;

    /**
     * The returned long is the manager handle destroySpineManager takes. The skeleton methods
     * further down take their spine handle as an int instead.
     */
    @Override
    public native long  createSpineManager(String atlasName);

    @Override
    public native void  destroySpineManager(long spineHandle);

    /**
     * Takes a single duration with no animation names, whereas animDataSetMix below takes one for
     * a named from/to pair.
     */
    @Override
    public native void  animDataSetDefaultMix(long animDataHandle, float duration);

    // Sets mixing time between animations
    @Override
    public native void  animDataSetMix(long animDataHandle, String fromName, String toName, float duration);

    @Override
    public native void animDataAddEvent(long animDataHandle, String eventType, int eventNumber, String stringData);

    @Override
    public native void animStateSetTimeScale(long stateHandle, float timeScale);

    // Set animation on track, replaces the current queued animations.
    // Returns TrackEntry handle
    @Override
    public native long  animStateSetAnimation(long stateHandle, int trackIndex, int animCode, String animName, boolean looped);

    /**
     * Takes the same arguments as animStateSetAnimation plus delaySecs, and likewise returns a
     * long entry handle for the trackEntry methods.
     */
    @Override
    public native long  animStateAddAnimation(long stateHandle, int trackIndex, int animCode, String animName, boolean looped, float delaySecs);

    /**
     * Empty-animation calls identify the entry by an int id instead of animCode and animName, and
     * dTime is passed straight to native code.
     */
    @Override
    public native long  animStateSetEmptyAnimation(long stateHandle, int trackIndex, int id, float dTime);

    @Override
    public native long  animStateAddEmptyAnimation(long stateHandle, int trackIndex, int id, float delaySecs, float dTime);

    /**
     * Acts on a track as a whole. It takes no id, and unlike the single set and add empty calls it
     * returns no entry handle.
     */
    @Override
    public native void animStateSetEmptyAnimations(long stateHandle, int trackIndex, float dTime);

    // Clears animation queued on all tracks,
    @Override
    public native void animStateClearTracks(long stateHandle);

    @Override
    public native void animStateClearTrack(long stateHandle, int trackIndex);

    /**
     * Returns a long for the track's current entry, the same kind of handle the set and add calls
     * return.
     */
    @Override
    public native long  animStateGetCurrent(long stateHandle, int trackIndex);

    @Override
    public native float animStateGetAnimationDuration(long stateHandle, int animCode, String animName);

    // Returns true if animation set contains animationName
    @Override
    public native boolean animStateHasAnimation(long stateHandle, int animCode, String animName);

    /**
     * The listener is bound per state and track here, while trackEntrySetListener near the end
     * binds one to a single entry handle.
     */
    @Override
    public native void animStateSetListener(long stateHandle, int trackIndex, SpineAnimationStateListener listener);

    @Override
    public native void animStateEnableQueue(long stateHandle);

    @Override
    public native void animStateDisableQueue(long stateHandle);

    /**
     * Each trackEntry method below takes an entry handle from the set, add or get-current calls
     * and reads or changes that entry.
     */
    @Override
    public native void trackEntrySetAlpha(long entryHandle, float alpha);

    @Override
    public native void trackEntrySetAnimationEnd(long entryHandle, float animationEnd);

    @Override
    public native void trackEntrySetDelay(long entryHandle, float delay);

    @Override
    public native void trackEntrySetLoop(long entryHandle, boolean looped);

    @Override
    public native void trackEntrySetMixTime(long entryHandle, float mixTime);

    @Override
    public native void trackEntrySetTimeScale(long entryHandle, float timeScale);

    @Override
    public native void trackEntrySetTrackEnd(long entryHandle, float trackEnd);

    @Override
    public native float trackEntryGetAnimationStart(long entryHandle);

    @Override
    public native void trackEntrySetAnimationStart(long entryHandle, float animationStart);

    @Override
    public native float trackEntryGetAnimationEnd(long entryHandle);

    @Override
    public native String trackEntryGetAnimationName(long entryHandle);

    @Override
    public native void trackEntrySetAnimationLast(long entryHandle, float animationLast);

    @Override
    public native void trackEntrySetMixDuration(long entryHandle, float mixDuration);

    @Override
    public native void trackEntrySetTrackTime(long entryHandle, float trackTime);

    @Override
    public native void trackEntrySetReverse(long entryHandle, boolean reverse);

    @Override
    public native void trackEntrySetShortestRotation(long entryHandle, boolean shortestRotation);

    @Override
    public native float trackEntryGetTrackTime(long entryHandle);

    @Override
    public native float trackEntryGetTrackRemainingTime(long entryHandle);

    @Override
    public native boolean trackEntryIsComplete(long entryHandle);

    @Override
    public native void trackEntrySetListener(long trackEntryHandle, int trackIndex, SpineAnimationStateListener listener);

    /**
     * Besides the int result, the caller allocates the String[] error and long[] skeletonHandle
     * arrays. Since arrays pass by reference, native code can hand back more than one value.
     */
    @Override
    public native int  loadSkeleton(int spineHandle, long atlasHandle, String jsonString, String[] error, byte[] skeletonData, byte[][] buffers, long[] skeletonHandle);

    @Override
    public native int  freeSkeleton(int spineHandle, int skeletonHandle, boolean freeData);

    /**
     * Carries the whole attachment setup in one call: alpha, scale, rotation, offsets, brightness,
     * an int blendMode, numColors, trOffsetX and the playOnce flag. All of these are passed
     * unchanged to native code.
     */
    @Override
    public native void attachSkeletonToSlot(int spineHandle, int skeletonHandle, String slotName, String skinName, float alpha, float scaleX, float scaleY, float rotation, float offsetX, float offsetY, float brightness, int blendMode, int numColors, float trOffsetX, boolean playOnce);

    @Override
    public native void setSkeleton(int spineHandle, int skeletonHandle, String slotName, long[] correspondingSlots);

    // Returns position of bone
    @Override
    public native void getBonePosition(int spineHandle, int skeletonHandle, String boneName, float[] position);

    // Returns position of bone at specific animation track time
    @Override
    public native void getBonePositionForTime(int spineHandle, int skeletonHandle, String boneName, float trackTimeSecs, float[] position);

    @Override
    public native void update(int spineHandle, int skeletonHandle, float deltaTimeSecs);

    @Override
    public native void renderSkeleton(int spineHandle, int skeletonHandle, int skeletonHandle2);

    @Override
    public native void setBonePosition(int spineHandle, int skeletonHandle, String boneName, float x, float y);

    @Override
    public native void setBoneScale(int spineHandle, int skeletonHandle, String boneName, float sx, float sy);

    // Sets individual slot color
    @Override
    public native void setColorForSlot(int spineHandle, int skeletonHandle, String slotName, float[] color, float[] darkColor, boolean alsoSetToAttachment);

    /**
     * Sets the slot colour without the dark colour or the alsoSetToAttachment flag that
     * setColorForSlot takes.
     */
    @Override
    public native void setColorForAttachment(int spineHandle, int skeletonHandle, String slotName, float[] color);

    /**
     * Skeleton-wide form of the colour calls, taking a colour and a dark colour array but no slot
     * name.
     */
    @Override
    public native void setColor(int spineHandle, int skeletonHandle, float[] color, float[] darkColor);

    @Override
    public native void getBounds(int spineHandle, int skeletonHandle, int skeletonHandle2, float[] bounds);

    /**
     * Returns an int, with atlasRegionData as a caller-allocated float array passed by reference
     * to native code.
     */
    @Override
    public native int  getSlotAtlasRegion(int spineHandle, int skeletonHandle, String slotName, float[] atlasRegionData);

    @Override
    public native long  skeletonFindSkin(long skeletonHandle, String skinName);

    @Override
    public native void skeletonSetSkin(long skeletonHandle, String skin);

    @Override
    public native void skeletonSetSkinObj(long skeletonHandle, long skinHandle);

    @Override
    public native String skeletonGetSkin(long skeletonHandle);

    @Override
    public native boolean skeletonHasSlot(long skeletonHandle, String slotName);

    /**
     * Returns the bone handle that the bone methods below take.
     */
    @Override
    public native long  skeletonFindBone(long skeletonHandle, String boneName);

    @Override
    public native void skeletonSetToSetupPose(long skeletonHandle);

    @Override
    public native void skeletonSetAttachment(long skeletonHandle, String slotName, String attachmentName);

    @Override
    public native void skeletonSetScaleX(long skeletonHandle, float scaleX);

    @Override
    public native void skeletonSetScaleY(long skeletonHandle, float scaleY);

    /**
     * Every bone method takes the long from skeletonFindBone. Local X/Y and world X/Y are read and
     * set by separate calls.
     */
    @Override
    public native float boneGetX(long boneHandle);

    @Override
    public native float boneGetY(long boneHandle);

    @Override
    public native float boneGetScale(long boneHandle);

    @Override
    public native float boneGetWorldY(long boneHandle);

    @Override
    public native float boneGetWorldX(long boneHandle);

    @Override
    public native void boneSetX(long boneHandle, float x);

    @Override
    public native void boneSetY(long boneHandle, float y);

    @Override
    public native void boneSetWorldY(long boneHandle, float worldY);

    @Override
    public native void boneSetWorldX(long boneHandle, float worldX);

    @Override
    public native void boneSetScaleY(long boneHandle, float scaleY);

    @Override
    public native void boneSetScaleX(long boneHandle, float scaleX);

    @Override
    public native void boneSetActive(long boneHandle, boolean active);

    @Override
    public native boolean boneIsActive(long boneHandle);

    /**
     * Single shared instance. The private constructor below allows no other, and the class has no
     * other fields.
     */
    static public final RsAndroidNativeSpine instance = new RsAndroidNativeSpine();

    private RsAndroidNativeSpine() {
    }
}
