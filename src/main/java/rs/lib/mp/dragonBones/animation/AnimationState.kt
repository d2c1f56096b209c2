/*
 * Tracks time for one animation clip on an Armature and drives one BoneTimelineState per animated
 * bone. initialize must run before advance: it binds the armature and clip, resets the counters
 * and builds the timelines. advance then moves position by time times speed, wraps it within
 * duration, and passes a 0 to 1 fraction to every timeline. It counts loops, and it queues start,
 * loopComplete and complete AnimationEvents on armature.events, but only for event types that have
 * listeners.
 */
package rs.lib.mp.dragonBones.animation

import rs.core.MathUtil
import rs.lib.mp.dragonBones.Armature
import rs.lib.mp.dragonBones.events.AnimationEvent
import rs.lib.mp.dragonBones.objects.AnimationData

class AnimationState {

    private var name: String? = null
    private var initialized = false
    private var playing = false
    private var reversed = false
    private var completed = false
    @JvmField
    var looping = false
    private var started = false
    private var ended = false
    private var speed = 0f
    private var weight = 0f

    private var position = 0.toLong()
    private var duration = 0.toLong()
    private var loopCount = 0.toLong()
    private var playTimes = 0

    lateinit var clip: AnimationData
        private set
    private val timelines = ArrayList<BoneTimelineState>()
    private lateinit var armature: Armature

    private fun addTimeline(boneName: String) {
        // Bones missing from the armature and names that already have a timeline are skipped. New
        // timelines take the current reversed flag.
        val bone = armature.findBone(boneName) ?: return
        for (i in timelines.indices) {
            val timeline = timelines[i]
            if (timeline.name == boneName) {
                return
            }
        }
        val mainTimeline = BoneTimelineState()
        val boneTimeline = checkNotNull(clip.getTimeline(boneName))
        mainTimeline.playingBackward = reversed

        mainTimeline.initialize(bone, this, boneTimeline)
        timelines.add(mainTimeline)
    }

    private fun removeTimeline(value: BoneTimelineState) {
        timelines.remove(value)
    }

    private fun updateTimelines() {
        // The loop runs in reverse so that removing an entry does not shift entries that have not
        // been visited yet.
        for (i1 in timelines.indices.reversed()) {
            val bone = timelines[i1]
            if (armature.findBone(bone.name) == null) {
                removeTimeline(bone)
            }
        }

        val bones = clip.timelines
        for (i in bones.indices) {
            val bone = bones[i]
            addTimeline(bone.name)
        }
    }

    fun advance(advanceTime: Long) {
        if (!playing) return
        val rollover: Boolean
        var completeEventAdded = false
        var loopCompleteEventAdded = false

        // For example, duration 1000, position 900 and delta 200 give 1100, which wraps to 100
        // with a rollover. Reversed, position 100 and delta -200 give -100, which becomes 1000 +
        // (-100 % 1000) = 900. duration must not be 0, because a Long remainder by zero throws.
        val delta = (advanceTime * speed * (if (reversed) -1 else 1)).toLong()
        position += delta
        if (position < 0) {
            position = duration + position % duration
            rollover = true
        }
        else if (position > duration) {
            position %= duration
            rollover = true
        }
        else {
            rollover = false
        }

        var timelineTime = MathUtil.fractionalPart((position % duration) / duration.toFloat())

        // A position exactly equal to duration does not roll over. Its fraction would be 0, so it
        // is forced to 1 to show the last frame.
        if (position == duration && position != 0.toLong()) {
            timelineTime = 1f
        }

        if (rollover) {
            // loopComplete is raised only from the second rollover on, because the first one finds
            // loopCount at 0.
            loopCompleteEventAdded = loopCount > 0
            loopCount++
        }
        // For example, with playTimes 2 the second rollover makes loopCount 2, which completes and
        // pauses the state and pins the timelines to the end (or to 0 when reversed).
        if (playTimes != 0 && loopCount >= playTimes) {
            completed = true
            completeEventAdded = true
            timelineTime = if (reversed) 0f else 1f
            pause()
        }

        for (i1 in timelines.indices) {
            val timeline = timelines[i1]
            timeline.advanceTime(timelineTime)
        }

        if (rollover) {
            // The start event is raised on each rollover, not when playback begins.
            if (armature.hasListeners("start")) {
                val event = AnimationEvent("start")
                event.animationState = this
                armature.events.add(event)
            }
        }

        // complete takes precedence, so the two events are never queued on the same advance.
        if (completeEventAdded) {
            if (armature.hasListeners("complete")) {
                val event = AnimationEvent("complete")
                event.animationState = this
                armature.events.add(event)
            }
        }
        else if (loopCompleteEventAdded) {
            if (armature.hasListeners("loopComplete")) {
                val event = AnimationEvent("loopComplete")
                event.animationState = this
                armature.events.add(event)
            }
        }
    }

    fun clearTimelines() {
        timelines.clear()
    }

    /**
     * Sets ended and normalizes the rotation of each bone timeline; the timelines are kept.
     */
    fun end() {
        ended = true
        for (i in timelines.indices) {
            val bone = timelines[i]
            bone.normalizeRotation()
        }
    }

    fun getName(): String? {
        return name
    }

    fun getPlayTimes(): Int {
        return playTimes
    }

    fun isCompleted(): Boolean {
        return completed
    }

    fun isPlaying(): Boolean {
        return playing
    }

    fun play(): AnimationState {
        playing = true
        return this
    }

    fun setPlayTimes(value: Int) {
        playTimes = value
    }

    /**
     * Updates the timelines that already exist; timelines added later read the flag in
     * addTimeline.
     */
    fun setReversed(value: Boolean) {
        reversed = value
        for (i in 0 until timelines.size) {
            val timeline = timelines[i]
            timeline.playingBackward = value
        }
    }

    fun setSpeed(value: Float): AnimationState {
        // NaN becomes 1.
        this.speed =  if (value.isNaN()) 1f else value
        return this
    }

    fun initialize(armature: Armature, clip: AnimationData, weight: Float) {
        this.initialized = true
        this.armature = armature
        this.clip = clip
        this.name = this.clip.name
        this.duration = this.clip.duration
        this.looping = this.clip.isLooping
        // The weight argument becomes the speed, while weight itself is always set to 1.
        this.setSpeed(weight)
        this.completed = false
        this.loopCount = 0
        // A reversed state starts at the end of the clip so that it can count down toward 0.
        this.position = if (this.reversed) this.duration else 0
        this.playing = true
        this.started = true
        this.weight = 1f
        this.updateTimelines()
    }

    fun pause(): AnimationState {
        playing = false
        return this
    }

}
