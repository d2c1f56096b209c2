/*
 * Declares the Spine skeleton animation calls that the engine exposes through
 * MpEngine.getSpineApi. Most methods take a long as their first argument and are grouped by name
 * prefix: animData, animState, bone, skeleton, skin and trackEntry. A second group takes sx and sy
 * as leading arguments and covers loading, rendering, updating, bounds, bone positions and colors;
 * these are ints except in loadSkeleton, where sy is a long. createSpineManager and
 * createCompositeSkin return a long, and destroySpineManager and destroyCompositeSkin each take
 * one. Listeners are attached with a long, an int layer and a SpineAnimationStateListener, at
 * either the animation state or the track entry level.
 */
package rs.lib.mp;

import rs.lib.mp.spine.SpineAnimationStateListener;

public interface SpineApi {
    void animDataAddEvent(long handle, String name, int type, String desc);

    void animDataSetDefaultMix(long handle, float duration);

    void animDataSetMix(long handle, String from, String to, float duration);

    /**
     * Unlike animStateSetAnimation, this takes a delay; both take a track, a mode, an animation
     * name and a loop flag and return a long.
     */
    long animStateAddAnimation(long handle, int track, int mode, String name, boolean loop, float delay);

    /**
     * The empty-animation variants mirror the named ones, with a duration in place of the name and
     * loop flag.
     */
    long animStateAddEmptyAnimation(long handle, int track, int mode, float duration, float delay);

    void animStateClearTrack(long handle, int trackIndex);

    void animStateClearTracks(long handle);

    void animStateDisableQueue(long handle);

    void animStateEnableQueue(long handle);

    float animStateGetAnimationDuration(long handle, int index, String name);

    long animStateGetCurrent(long handle, int trackIndex);

    boolean animStateHasAnimation(long handle, int index, String name);

    long animStateSetAnimation(long handle, int track, int mode, String name, boolean loop);

    long animStateSetEmptyAnimation(long handle, int trackIndex, int mode, float duration);

    /**
     * Takes no track index, unlike animStateSetEmptyAnimation.
     */
    void animStateSetEmptyAnimations(long handle, int mode, float duration);

    void animStateSetListener(long handle, int layer, SpineAnimationStateListener listener);

    void animStateSetTimeScale(long handle, float scale);

    void attachSkeletonToSlot(int sx, int sy, String id, String tag, float displayObjectSyncMode, float leaveSwitchContext, float changeExitCodePx, float changeExitCodePy, float width, float stream, float throwException, int target, int selector, float preventDefault, boolean controller);

    /**
     * The bone methods read and write local X and Y and world X and Y separately, and scale is set
     * per axis but read back as a single value by boneGetScale.
     */
    float boneGetScale(long handle);

    float boneGetWorldX(long handle);

    float boneGetWorldY(long handle);

    float boneGetX(long handle);

    float boneGetY(long handle);

    boolean boneIsActive(long handle);

    void boneSetActive(long handle, boolean active);

    void boneSetScaleX(long handle, float scaleX);

    void boneSetScaleY(long handle, float scaleY);

    void boneSetWorldX(long handle, float x);

    void boneSetWorldY(long handle, float y);

    void boneSetX(long handle, float x);

    void boneSetY(long handle, float value);

    long createCompositeSkin(String name);

    long createSpineManager(String url);

    void destroyCompositeSkin(long handle);

    void destroySpineManager(long handle);

    int freeSkeleton(int sx, int sy, boolean fillLayer);

    void getBonePosition(int sx, int sy, String id, float[] tag);

    void getBonePositionForTime(int sx, int sy, String id, float boneId, float[] point);

    void getBounds(int sx, int sy, int scale, float[] outLeftTop);

    int getSlotAtlasRegion(int sx, int sy, String scale, float[] outData);

    /**
     * Returns an int and, besides strings, takes a string array, a byte array, an array of byte
     * arrays and a long array.
     */
    int loadSkeleton(int sx, long sy, String id, String[] logfileName, byte[] args, byte[][] result, long[] collectExceptionsOnCommit);

    void renderSkeleton(int sx, int sy, int scale);

    void setBonePosition(int sx, int sy, String id, float scaleY, float atanCotan);

    void setBoneScale(int sx, int sy, String id, float url, float imageResId);

    void setColor(int sx, int sy, float[] input, float[] dataCube);

    void setColorForAttachment(int sx, int sy, String flagName, float[] dataCube);

    void setColorForSlot(int sx, int sy, String id, float[] params, float[] dataCube, boolean barcode);

    void setSkeleton(int sx, int sy, String id, long[] input);

    long skeletonFindBone(long handle, String name);

    long skeletonFindSkin(long handle, String skin);

    String skeletonGetSkin(long handle);

    boolean skeletonHasSlot(long layerId, String id);

    void skeletonSetAttachment(long layerId, String target, String lIdxAreas);

    void skeletonSetScaleX(long handle, float scaleX);

    void skeletonSetScaleY(long handle, float scaleY);

    /**
     * skeletonSetSkin picks a skin by name, while skeletonSetSkinObj takes a second long instead;
     * skeletonFindSkin is the method here that returns a long for a skin name.
     */
    void skeletonSetSkin(long handle, String skin);

    void skeletonSetSkinObj(long handle, long layerId);

    void skeletonSetToSetupPose(long handle);

    void skinAddChild(long handle, long color);

    /**
     * Among track entry methods, only animation start, animation end and track time have both a
     * getter and a setter. Remaining time and completion can only be read, and the other
     * trackEntry setters have no matching getter here.
     */
    float trackEntryGetAnimationEnd(long handle);

    String trackEntryGetAnimationName(long handle);

    float trackEntryGetAnimationStart(long handle);

    float trackEntryGetTrackRemainingTime(long handle);

    float trackEntryGetTrackTime(long handle);

    boolean trackEntryIsComplete(long handle);

    void trackEntrySetAlpha(long handle, float v1);

    void trackEntrySetAnimationEnd(long handle, float end);

    void trackEntrySetAnimationLast(long handle, float v1);

    void trackEntrySetAnimationStart(long handle, float start);

    void trackEntrySetDelay(long handle, float delay);

    void trackEntrySetListener(long handle, int layer, SpineAnimationStateListener listener);

    void trackEntrySetLoop(long handle, boolean loop);

    void trackEntrySetMixDuration(long handle, float duration);

    void trackEntrySetMixTime(long handle, float v1);

    void trackEntrySetReverse(long handle, boolean reverse);

    void trackEntrySetShortestRotation(long handle, boolean shortestRotation);

    void trackEntrySetTimeScale(long handle, float timeScale);

    void trackEntrySetTrackEnd(long handle, float trackEnd);

    void trackEntrySetTrackTime(long handle, float trackTime);

    void update(int sx, int sy, float target);
}
