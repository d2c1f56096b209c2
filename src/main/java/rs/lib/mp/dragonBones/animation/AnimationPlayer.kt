/*
 * Plays named animations on one Armature, holding at most one AnimationState at a time.
 * setAnimationDataList must be called before playAnimation, because the list is lateinit.
 * playAnimation ends any current state and then creates, initializes and first advances a new one.
 * After that, advanceTime forwards time scaled by timeScale to that state, but only while the
 * player's own playing flag is set.
 */
package rs.lib.mp.dragonBones.animation

import rs.lib.mp.dragonBones.Armature
import rs.lib.mp.dragonBones.objects.AnimationData

class AnimationPlayer(private val armature: Armature) {

    private val animationNames = ArrayList<String>()
    /**
     * Starts at 0, but the init block sets it to 1 before any use.
     */
    private var timeScale: Float = 0.toFloat()
    private var reversed: Boolean = false
    var currentState: AnimationState? = null
        private set
    private var playing: Boolean = false
    private lateinit var animationDataList: ArrayList<AnimationData>

    init {
        this.playing = false
        this.timeScale = 1f
    }

    fun stop() {
        playing = false
    }

    /**
     * Takes the named animation out of this player: playing it afterwards finds nothing (a
     * passenger sits in the cafe's "Sit" armature but never drinks).
     */
    fun exclude(name: String) {
        excluded.add(name)
        animationNames.remove(name)
    }

    private val excluded = HashSet<String>()

    /**
     * Linear scan in which the first clip with a matching name wins; excluded names are never
     * found, even when they are in the list.
     */
    private fun findAnimationData(name: String?): AnimationData? {
        if (name in excluded) return null
        var target: AnimationData? = null
        for (i in animationDataList.indices) {
            target = animationDataList[i]
            if (target.name == name) {
                return target
            }
        }
        return null
    }

    /**
     * True when there is no current state or when the current state has completed.
     */
    private val isFinished: Boolean
        get() {
            val currentState: AnimationState = currentState ?: return true
            if (!currentState.isCompleted()) {
                return false
            }
            return currentState.isCompleted()
        }

    fun advanceTime(advanceTime: Long) {
        if (!playing) return
        // The result is truncated, so 16 with timeScale 0.7 gives 11.2 and advances 11.
        val scaledAdvanceTime = (advanceTime * timeScale).toLong()
        currentState?.advance(scaledAdvanceTime)
    }

    /**
     * animationDataList is kept, so playAnimation still finds clips after a reset even though
     * animationNames is now empty.
     */
    fun reset() {
        if (currentState != null) {
            currentState?.clearTimelines()
            currentState = null
        }
        animationNames.clear()
    }

    fun getTimeScale(): Float {
        return timeScale
    }

    /**
     * An unknown or excluded name returns null and leaves the current state running. A playTimes
     * of 0 loops without end.
     */
    fun playAnimation(animationName: String?, playTimes: Int = 0): AnimationState? {
        val animationData = findAnimationData(animationName)
        if (animationData == null) {
            return null
        }

        playing = true

        if (currentState != null) {
            currentState?.end()
            currentState = null
        }

        val animationState = AnimationState()
        animationState.looping = true
        animationState.setReversed(reversed)
        animationState.setPlayTimes(playTimes)
        animationState.initialize(armature, animationData, 1f)
        currentState = animationState
        // Advancing by 0 applies the first pose at once, before any time passes.
        animationState.advance(0)
        return animationState
    }

    fun playOnce(animationName: String?): AnimationState? {
        val animationState = playAnimation(animationName)
        // The state holds its first pose, while the player's playing flag stays true, so isPlaying
        // keeps reporting true until the state completes.
        animationState?.pause()
        currentState = animationState
        return animationState
    }

    fun isPlaying(): Boolean {
        return playing && !isFinished
    }

    fun setAnimationDataList(value: ArrayList<AnimationData>) {
        animationDataList = value
        animationNames.clear()
        for (i in animationDataList.indices) {
            animationNames.add(animationDataList[i].name)
        }
    }

    fun setTimeScale(timeScale: Float) {
        // NaN or negative values become 1, so -2 gives 1; a value of 0 is kept and freezes
        // playback.
        this.timeScale = if (timeScale.isNaN() || timeScale < 0) 1f else timeScale
    }

}
