/*
 * Tracks one bone's place on a keyframe timeline and derives the transform the bone should take
 * from it. initialize binds the bone, animation state and timeline data, resets the working
 * transforms and sets frameIndex to -1; it must run before advanceTime, which reads those lateinit
 * fields. advanceTime scales its argument by the timeline capacity and walks the frame list
 * forward or backward to the frame holding that time. It then calls updateFrameTransform, which
 * fills deltaTransform and resultTransform, and passes the tween progress to the bone's slot.
 */
package rs.lib.mp.dragonBones.animation

import rs.lib.mp.dragonBones.Bone
import rs.lib.mp.dragonBones.objects.BoneTimeline
import rs.lib.mp.dragonBones.objects.TransformData
import rs.lib.mp.dragonBones.objects.BoneFrame
import rs.lib.mp.dragonBones.utils.MathUtils

/**
 * The frame cursor (frameIndex, framePosition, frameDuration) persists between advanceTime calls,
 * so each search resumes from the last frame found.
 */
class BoneTimelineState {
    @JvmField
    var name: String? = null
    private var weight = 0f

    private var finished = false
    lateinit var animationState: AnimationState

    @JvmField
    var playingBackward = false

    /**
     * Copied from capacity in initialize; advanceTime multiplies it by its argument, so capacity
     * 40 and delta 0.5 give time 20.
     */
    private var duration: Long = 0

    /**
     * -1 means no frame has been chosen since initialize.
     */
    private var frameIndex = 0
    /**
     * Start and length of the frame at frameIndex, taken from that BoneFrame; they form the window
     * the current time is tested against.
     */
    private var framePosition = 0
    private var frameDuration = 0f
    @JvmField
    var hasDelta = false
    private lateinit var bone: Bone
    private lateinit var timelineData: BoneTimeline
    private lateinit var originTransform: TransformData
    private val currentTransform: TransformData = TransformData()
    @JvmField
    var resultTransform: TransformData = TransformData()
    @JvmField
    var deltaTransform: TransformData = TransformData()

    /**
     * Uses the frame at frameIndex and the one after it, wrapping to frame 0 after the last, so
     * frameIndex must already be valid. The scale deltas also add the next frame's endPoint
     * values.
     */
    private fun updateFrameTransform() {
        val frameList = timelineData.children
        var nextFrameIndex = frameIndex + 1
        if (nextFrameIndex >= frameList.size) {
            nextFrameIndex = 0
        }
        val currentFrame = frameList[frameIndex] as BoneFrame
        val nextFrame = frameList[nextFrameIndex] as BoneFrame
        deltaTransform.x = nextFrame.endTransform.x - currentFrame.endTransform.x
        deltaTransform.y = nextFrame.endTransform.y - currentFrame.endTransform.y
        deltaTransform.skewX = nextFrame.endTransform.skewX - currentFrame.endTransform.skewX
        deltaTransform.skewY = nextFrame.endTransform.skewY - currentFrame.endTransform.skewY
        deltaTransform.scaleX = nextFrame.endTransform.scaleX - currentFrame.endTransform.scaleX + nextFrame.endPoint.values[0]
        deltaTransform.scaleY = nextFrame.endTransform.scaleY - currentFrame.endTransform.scaleY + nextFrame.endPoint.values[1]
        deltaTransform.normalize()
        // Only when wrapping from the last frame to the first are the skew differences passed
        // through normalizeRadian.
        if (nextFrameIndex == 0) {
            deltaTransform.skewX = MathUtils.normalizeRadian(deltaTransform.skewX)
            deltaTransform.skewY = MathUtils.normalizeRadian(deltaTransform.skewY)
        }
        // Exact float comparison: hasDelta is false only when all six differences are exactly
        // zero.
        hasDelta = !(deltaTransform.x == 0.0f && deltaTransform.y == 0.0f && deltaTransform.skewX == 0.0f && deltaTransform.skewY == 0.0f && deltaTransform.scaleX == 0.0f && deltaTransform.scaleY == 0.0f)
        if (!hasDelta) {
            currentTransform.scaleX = originTransform.scaleX * currentFrame.endTransform.scaleX
            currentTransform.scaleY = originTransform.scaleY * currentFrame.endTransform.scaleY
        }
        // Throws IllegalStateException if the bone has no local transform; the local name shadows
        // the bone field.
        val bone = checkNotNull(this.bone.localTransform)
        // Translation and skew add the bone's local value, the timeline origin and the current
        // frame, while scale multiplies them: local scaleX 2, origin 1.5 and frame 0.5 give 1.5.
        resultTransform.x = bone.x + originTransform.x + currentFrame.endTransform.x
        resultTransform.y = bone.y + originTransform.y + currentFrame.endTransform.y
        resultTransform.skewX = bone.skewX + originTransform.skewX + currentFrame.endTransform.skewX
        resultTransform.skewY = bone.skewY + originTransform.skewY + currentFrame.endTransform.skewY
        resultTransform.scaleX = bone.scaleX * originTransform.scaleX * currentFrame.endTransform.scaleX
        resultTransform.scaleY = bone.scaleY * originTransform.scaleY * currentFrame.endTransform.scaleY
    }

    fun normalizeRotation() {
        currentTransform.skewX = MathUtils.normalizeRadian(currentTransform.skewX)
        currentTransform.skewY = MathUtils.normalizeRadian(currentTransform.skewY)
    }

    /**
     * Also registers this state as the bone's timeline.
     */
    fun initialize(bone: Bone, animationState: AnimationState, timelineData: BoneTimeline) {
        this.bone = bone
        this.animationState = animationState
        this.timelineData = timelineData
        // Throws RuntimeException here, since advanceTime and updateFrameTransform index children
        // without null checks.
        if (null == this.timelineData.children) {
            throw RuntimeException("_timelineData.getFrameList() is null")
        }
        originTransform = timelineData.transform
        name = timelineData.name
        duration = this.timelineData.capacity.toLong()
        finished = false
        hasDelta = false
        // Makes the next advanceTime take its first-frame branch.
        frameIndex = -1
        weight = 1f
        currentTransform.x = 0.0f
        currentTransform.y = 0.0f
        currentTransform.scaleX = 1.0f
        currentTransform.scaleY = 1.0f
        currentTransform.skewX = 0.0f
        currentTransform.skewY = 0.0f
        deltaTransform.x = 0.0f
        deltaTransform.y = 0.0f
        deltaTransform.scaleX = 1.0f
        deltaTransform.scaleY = 1.0f
        deltaTransform.skewX = 0.0f
        deltaTransform.skewY = 0.0f
        bone.timeline = this
    }

    /**
     * The loop runs at most once per frame and stops once the time lies in the current window.
     * Forward example: frames at 0, 10 and 20, each 10 long, cursor on frame 0, time 25: 25 > 10
     * selects frame 1, 25 > 20 selects frame 2, and 25 >= 20 breaks.
     */
    fun advanceTime(delta: Float) {
        val currentTime = duration * delta
        finished = false
        val frameList = timelineData.children
        val totalFrameCount = frameList.size
        // true until a frame has been picked after initialize
        val isFirstFrame = frameIndex == -1
        var currentFrame: BoneFrame? = null
        var i = 0
        while (i < totalFrameCount) {
            if (!playingBackward) {
                if (isFirstFrame) {
                    frameIndex = 0
                } else if (currentTime > framePosition + frameDuration) {
                    frameIndex++
                } else if (currentTime >= framePosition) {
                    break
                } else {
                    frameIndex = 0
                }
                currentFrame = frameList[frameIndex] as BoneFrame
                frameDuration = currentFrame.duration
                framePosition = currentFrame.position
            } else {
                if (isFirstFrame) {
                    // The backward search starts at the second-to-last frame and steps back while
                    // the time is before the window.
                    frameIndex = totalFrameCount - 2
                } else if (currentTime < framePosition) {
                    frameIndex--
                } else if (currentTime < framePosition + frameDuration) {
                    break
                } else {
                    frameIndex = totalFrameCount - 2
                }
                currentFrame = frameList[frameIndex] as BoneFrame
                frameDuration = currentFrame.duration
                framePosition = currentFrame.position
            }
            i++
        }
        // When playing forward and the last frame is selected, the update below runs only if
        // getPlayTimes returns 0.
        val isArriveAtFrame = !playingBackward && frameIndex == totalFrameCount - 1
        val isCleanCache = !isArriveAtFrame || animationState.getPlayTimes() == 0
        if (isCleanCache) {
            // currentFrame is null when the loop broke on its first pass, so updateFrameTransform
            // is skipped while the time stays in the same frame.
            if (currentFrame != null) {
                updateFrameTransform()
            }
            // Fraction of the current frame elapsed, capped at 1: time 25 in a frame at 20 lasting
            // 10 gives 0.5. A zero frameDuration with a later time gives infinity, which is capped
            // to 1.
            var tweenProgress = (currentTime - framePosition) / frameDuration
            if (tweenProgress > 1) {
                tweenProgress = 1f
            }
            // Nothing is updated when the bone has no slot.
            bone.slot?.updateTransform(tweenProgress)
        }
    }
}
