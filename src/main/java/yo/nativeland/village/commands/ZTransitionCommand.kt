/*
 * Plays a one-shot animation on track 0 and moves the actor so its vertical travel follows a
 * chosen bone. setup must run first: it checks the actor and animation, computes boneScale from
 * the bone's height over the animation against the screen distance between start and target, and
 * hooks the spine object's pre- and post-update signals. Each skeleton update resets the root bone
 * beforehand and re-aligns it to the bone afterwards, storing the bone's world position in
 * targetPosition. update2 turns that position into a world position for the actor every frame
 * until the track completes, then finishes through finish2, which fires pre-update once and
 * empties both signals.
 */
package yo.nativeland.village.commands

import kotlin.math.abs
import rs.core.AngleUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec3
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData

/**
 * Plays an animation on track 0 while moving the actor along z,
 * driven by the vertical motion of the given bone.
 *
 * Usage:
 * boneName - name of the bone used to align z position during animation
 * flip - set it to `true` to update the actor's facing once the animation completes
 * staticMode - set it to `true` to take the target z from where the bone ends up
 */
open class ZTransitionCommand(
    private var animName: String,
    private val boneName: String,
    private var zOffset: Float,
    private val flip: Boolean = false,
    private val staticMode: Boolean = false
) : Command() {

    /**
     * With zOffset 0 and staticMode true, setup replaces zOffset with a value derived from where
     * the bone ends up.
     */
    constructor(animName: String, boneName: String, flip: Boolean): this(animName, boneName, 0f, flip, true)

    /**
     * Ratio computed in setup; it stays 0 until setup runs, which would zero the offset in
     * update2.
     */
    private var boneScale = 0f
    private var startPosition:Point2 = Point2();
    private var targetPosition:Point2 = Point2();
    /**
     * -1 makes setup target the point (0, zOffset); another value would take that nav node's
     * position, and name3 reports the node instead.
     */
    private var nodeIndex: Int = -1;
    /**
     * Set in setup as the negated radians of the flip state; it signs the root's x scale and every
     * horizontal offset.
     */
    private var facingSign: Float = 1f;

    override val name3: String get() {
        return if (nodeIndex == -1)
            if (staticMode)
                "zTransition($animName, bone=$boneName, staticMode=true, flip=$flip)"
            else
                "zTransition($animName, bone=$boneName, z=$zOffset, flip=$flip)"
        else
            "zTransition($animName, bone=$boneName, node=$nodeIndex, flip=$flip)"
    }

    /**
     * Runs before each skeleton update so the root starts from facing scale and the origin, not
     * from the previous frame's alignment.
     */
    private fun resetRootBone(o: SpineObject) {
        var bone = state2.spineObject.skeleton.findBone("root");
        checkNotNull(bone);
        bone.setScaleX(facingSign);
        bone.setScaleY(1f);
        state2.spineObject.setBonePosition("root", Point2());
    }

    private fun alignRootToBone(o: SpineObject) {
        val bone = state2.spineObject.skeleton.findBone(this.boneName);
        checkNotNull(bone);
        // Inverse of the bone's scale, e.g. a bone scale of 2 gives a root scale of 0.5 and moves
        // the root to half the bone's world position.
        val scale = 1f / bone.scale
        // update2 reads this field; the targetPosition in setup is a separate local value.
        this.targetPosition = Point2(bone.worldX, bone.worldY)

        val root = state2.spineObject.skeleton.findBone("root");
        checkNotNull(root)

        root.setScaleX(facingSign*scale);
        root.setScaleY(scale);
        state2.spineObject.setBonePosition("root", targetPosition.copy().times(scale));
    }

    fun setAnimationName(value: String) {
        this.animName = value;
    }

    override fun finish2() {
        if (!state2.arenaActor.isDisposed) {
            state2.spineObject.onPreUpdate.fire(state2.spineObject);
        }
        // removeAll drops every listener on both signals, including any not added by this command.
        state2.spineObject.onPostUpdate.removeAll();
        state2.spineObject.onPreUpdate.removeAll();
        super.finish2();
    }

    override fun update2(dt: Float) {
        val track = state2.arenaActor.animationTracks[0];
        checkNotNull(track)

        // Completion is checked before any movement, so the final frame restores the stand
        // direction and, with flip, the facing and pivot instead of moving.
        if (track.isComplete) {
            state2.arenaActor.resetStandDirection();
            if (flip) {
                state2.arenaActor.flipState = AngleUtil.toFlipState(state2.direction2);
                // Pivot is zeroed before x is set so y does not keep its value from before the flip.
                state2.arenaActor.pivotX = 0f;
                state2.arenaActor.pivotY = 0f;
                state2.arenaActor.pivotX = (state2.arenaActor.parent?.scale ?: 1f)*AngleUtil.toRadians(state2.direction2)/state2.arenaActor.scale;
            }
            finish2();
            return;
        }

        val actor = state2.arenaActor;
        // Example: targetPosition (10, 20), actor scale 1, radians of direction 0 and boneScale 2
        // give (20, 42).
        val offset = targetPosition.times(actor.scale)
            .plus(Point2(AngleUtil.toRadians(actor.direction), 1f)).times(boneScale);

        if (staticMode) {
            val offsetVec = Vec3(startPosition.x - offset.x*facingSign, offset.y, startPosition.y);
            // Sixteen fixed passes re-project the sprite point and subtract its drift from
            // startPosition off offsetVec, pulling the projected point back toward the start.
            for (i in 1..16) {
                val screen = state2.toImageSpaceWorld(offsetVec);
                state2.arenaActor.worldPosition = state2.toWorldSpace(screen);
                val spriteWorld = Vec3(state2.arenaActor.worldX + offset.x*facingSign, -offset.y, state2.arenaActor.worldZ);
                val screenWorld = state2.toImageSpaceWorld(spriteWorld);
                val worldScreen = state2.toWorldSpace(screenWorld);
                val diff = Point2(worldScreen.x, worldScreen.z).minus(startPosition);
                offsetVec.x -= diff.x;
                offsetVec.z -= diff.y;
            }
        } else {
            // Without staticMode a single projection of the offset sets the position.
            val offsetVec = Vec3(startPosition.x - offset.x*facingSign, offset.y, startPosition.y);
            val screen = state2.toImageSpaceWorld(offsetVec);
            state2.arenaActor.worldPosition = state2.toWorldSpace(screen);
        }
    }

    override fun setup() {
        require(state2.arenaActor.isShown) {
            "Actor ${state2.arenaActor.name} is not spawned"
        }

        require(state2.spineObject.state.hasAnimation(animName)) {
            "Actor ${state2.arenaActor.name} has no animation $animName"
        }

        state2.arenaActor.isVisible = true;
        // The animation is played without looping, so track 0 completes and update2 can end the
        // command.
        val track = state2.animationTracks.playTrackAnimation(0, AnimationData(animName, false));
        checkNotNull(track)

        startPosition = state2.arenaActor.worldPositionXZ;
        val startPositionLocal = state2.toImageSpace2(startPosition);

        if (staticMode) {
            // Samples the bone at the track's end to take the target z from the bone's final
            // position.
            val bonePos = state2.spineObject.getBonePosition(boneName, track.trackDuration);
            val boneScale = 1f/state2.arenaActor.scale;
            val actor = state2.arenaActor;
            val offset = bonePos.times(actor.scale)
                .plus(Point2(AngleUtil.toRadians(actor.direction), 1f)).times(boneScale);
            val startWorldPosition = Vec3(startPosition.x - offset.x, offset.y, startPosition.y);
            var startScreenPosition = state2.toImageSpaceWorld(startWorldPosition);
            this.zOffset = state2.toWorldSpace(startScreenPosition).z;
        }

        val targetPosition = if (nodeIndex == -1)
            Point2(0f, zOffset)
        else
            state2.nav.getNode(nodeIndex).position;
        val targetPositionLocal = state2.toImageSpace2(targetPosition);

        val bonePosition = state2.spineObject.getBonePosition(boneName, track.trackDuration);

        // The bone's y is the divisor for boneScale below, so a near-zero value is rejected.
        check(abs(bonePosition.y) > 1e-6f) { "inspect the \"$boneName\" bone position: $bonePosition" }

        val landscapeStartPoint =
            state2.toWorldSpaceAt(startPositionLocal, state2.arenaActor.worldZ);
        val startScreenPosition = landscapeStartPoint.y;
        val landscapeEndPoint =
            state2.toWorldSpaceAt(targetPositionLocal, state2.arenaActor.worldZ);
        val endScreenPosition = landscapeEndPoint.y;

        val boneHeight = state2.arenaActor.scale * bonePosition.y;
        // Example: start y 100, end y 160, actor scale 1 and bone y 30 give boneScale 2.
        boneScale = (endScreenPosition - startScreenPosition)/boneHeight;
        // Fails for infinite or NaN results, because abs of either is never at most
        // Float.MAX_VALUE.
        check(abs(boneScale) <= Float.MAX_VALUE)

        facingSign = -AngleUtil.toRadians(state2.arenaActor.flipState);

        // The hooks keep running after this point until finish2 removes them.
        state2.spineObject.onPreUpdate.add { o->resetRootBone(o); }
        state2.spineObject.onPostUpdate.add { o->alignRootToBone(o); }
    }

    companion object {
    }
}
