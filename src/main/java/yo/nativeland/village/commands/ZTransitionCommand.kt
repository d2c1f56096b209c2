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
     * Always static mode with zOffset 0; setup derives the real target z from the bone's end
     * position.
     */
    constructor(animName: String, boneName: String, flip: Boolean): this(animName, boneName, 0f, flip, true)

    private var boneScale = 0f
    private var startPosition:Point2 = Point2();
    private var targetPosition:Point2 = Point2();
    private var nodeIndex: Int = -1;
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
     * Runs before each skeleton update. It returns root to unit scale, mirrored by facingSign, at
     * the origin, so the bone is evaluated without the previous frame's compensation.
     */
    private fun resetRootBone(o: SpineObject) {
        var bone = findActor().spineObject.skeleton.findBone("root");
        checkNotNull(bone);
        bone.scaleX = facingSign;
        bone.scaleY = 1f;
        findActor().spineObject.setBonePosition("root", Point2());
    }

    /**
     * Runs after each skeleton update. It records the bone's world position and scales root by the
     * inverse of the bone's scale.
     */
    private fun alignRootToBone(o: SpineObject) {
        val bone = findActor().spineObject.skeleton.findBone(this.boneName);
        checkNotNull(bone);
        val scale = 1f / bone.scale
        this.targetPosition = Point2(bone.worldX, bone.worldY)

        val root = findActor().spineObject.skeleton.findBone("root");
        checkNotNull(root)

        root.scaleX = facingSign*scale;
        root.scaleY = scale;
        findActor().spineObject.setBonePosition("root", targetPosition.copy().times(scale));
    }

    fun setAnimationName(value: String) {
        this.animName = value;
    }

    /**
     * Dispatches the pre-update once more so root is reset before the listeners go. removeAll
     * drops every listener on these signals, not only this command's.
     */
    override fun finish() {
        if (!findActor().actor.isDisposed()) {
            findActor().spineObject.onPreUpdate.dispatch(findActor().spineObject);
        }
        findActor().spineObject.onPostUpdate.removeAll();
        findActor().spineObject.onPreUpdate.removeAll();
        super.finish();
    }

    override fun update(dt: Float) {
        val track = findActor().actor.getAnimationTracks()[0];
        checkNotNull(track)

        if (track.isComplete) {
            findActor().actor.resetStandDirection();
            if (flip) {
                findActor().setFlipState(AngleUtil.toFlipState(findActor().direction));
                // Pivot is zeroed before x is set so y and z do not keep values from before the
                // flip.
                findActor().pivot.position.x = 0f;
                findActor().pivot.position.y = 0f;
                findActor().pivot.position.z = 0f;
                findActor().pivot.position.x = findActor().parentScale*AngleUtil.toRadians(findActor().direction)/findActor().pivot.scale;
            }
            finish();
            return;
        }

        val actor = findActor().actor;
        val offset = targetPosition.times(actor.getScale())
            .plus(Point2(AngleUtil.toRadians(actor.getDirection()).toFloat(), 1f)).times(boneScale);

        if (staticMode) {
            val offsetVec = Vec3(startPosition.x - offset.x*facingSign, offset.y, startPosition.y);
            // Sixteen correction passes: each projects, reads the sprite back and shifts offsetVec
            // by its drift from startPosition.
            for (i in 1..16) {
                val screen = findActor().toScreen(offsetVec);
                findActor().sprite.setWorldPosition(findActor().toWorld(screen));
                val spriteWorld = Vec3(findActor().sprite.getWorldX() + offset.x*facingSign, -offset.y, findActor().sprite.getWorldZ());
                val screenWorld = findActor().toScreen(spriteWorld);
                val worldScreen = findActor().toWorld(screenWorld);
                val diff = Point2(worldScreen.x, worldScreen.z).minus(startPosition);
                offsetVec.x -= diff.x;
                offsetVec.z -= diff.y;
            }
        } else {
            val offsetVec = Vec3(startPosition.x - offset.x*facingSign, offset.y, startPosition.y);
            val screen = findActor().toScreen(offsetVec);
            findActor().sprite.setWorldPosition(findActor().toWorld(screen));
        }
    }

    override fun setup() {
        require(findActor().actor.isSpawned()) {
            "Actor ${findActor().actor.getName()} is not spawned"
        }

        require(findActor().spineObject.state.hasAnimation(animName)) {
            "Actor ${findActor().actor.getName()} has no animation $animName"
        }

        findActor().sprite.setVisible(true);
        val track = findActor().animationController.playTrackAnimation(0, AnimationData(animName, false));
        checkNotNull(track)

        startPosition = findActor().sprite.getWorldPositionXZ();
        val startPositionLocal = findActor().toLocal(startPosition);

        if (staticMode) {
            // Static mode takes the target z from where the bone sits at the last frame of the
            // animation.
            val bonePos = findActor().spineObject.getBonePosition(boneName, track.trackDuration);
            val boneScale = 1f/findActor().sprite.getScale();
            val actor = findActor().actor;
            val offset = bonePos.times(actor.getScale())
                .plus(Point2(AngleUtil.toRadians(actor.getDirection()).toFloat(), 1f)).times(boneScale);
            val startWorldPosition = Vec3(startPosition.x - offset.x, offset.y, startPosition.y);
            var startScreenPosition = findActor().toScreen(startWorldPosition);
            this.zOffset = findActor().toWorld(startScreenPosition).z;
        }

        // With nodeIndex -1 the target is x 0 at depth zOffset; otherwise it is that path node's
        // position.
        val targetPosition = if (nodeIndex == -1)
            Point2(0f, zOffset)
        else
            findActor().pathNodes.getNode(nodeIndex).position;
        val targetPositionLocal = findActor().toLocal(targetPosition);

        val bonePosition = findActor().spineObject.getBonePosition(boneName, track.trackDuration);

        // Bone y is the divisor in boneScale below, so a zero value must fail here.
        check(abs(bonePosition.y) > 1e-6f) { "inspect the \"$boneName\" bone position: $bonePosition" }

        val landscapeStartPoint =
            findActor().worldPositionAt(startPositionLocal, findActor().sprite.getWorldZ());
        val startScreenPosition = landscapeStartPoint.y;
        val landscapeEndPoint =
            findActor().worldPositionAt(targetPositionLocal, findActor().sprite.getWorldZ());
        val endScreenPosition = landscapeEndPoint.y;

        val boneHeight = findActor().sprite.getScale() * bonePosition.y;
        // Maps the bone's vertical travel onto the screen travel between start and target. For
        // example, screen y 100 to 160 with a bone height of 30 gives 2.
        boneScale = (endScreenPosition - startScreenPosition)/boneHeight;
        // Fails on an infinite result and also on NaN, since abs(NaN) <= MAX_VALUE is false.
        check(abs(boneScale) <= Float.MAX_VALUE)

        // Sign from the flip state; it mirrors the root scale and the x offset.
        facingSign = -AngleUtil.toRadians(findActor().actor.getFlipState()).toFloat();

        findActor().spineObject.onPreUpdate.add { o->resetRootBone(o); }
        findActor().spineObject.onPostUpdate.add { o->alignRootToBone(o); }
    }

    companion object {
    }
}
