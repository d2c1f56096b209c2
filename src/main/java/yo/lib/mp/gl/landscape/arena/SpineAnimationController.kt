/*
 * Drives Spine animation tracks for an arena script, keeping the entry and name stored per track
 * in the script's ArenaActor in step with the skeleton's animation state. playTrackAnimation
 * reuses a still-playing entry when the same animation is asked for again. Otherwise it sets,
 * queues or delays a new animation, applies mix and speed, records the result and notifies the
 * actor. clearTrack mixes a track to empty and blanks its name.
 */
package yo.lib.mp.gl.landscape.arena

import kotlin.math.abs
import rs.core.CoreConfig
import rs.core.p
import rs.core.severe
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData

open class SpineAnimationController(private val script: ArenaScript) {
    private fun getTrackState(): ArenaActor {
        return script.arenaActor
    }

    private fun getSpineObject(): SpineObject {
        return script.spineObject
    }

    fun reset() {
        getTrackState().clearAllTracks()
    }


    fun hasTrackAnimation(trackIndex: Int): Boolean {
        // True only when an entry exists and the recorded name is non-empty.
        return getTrackState().animationTracks[trackIndex] != null && getTrackState().trackNames[trackIndex].isNotEmpty()
    }


    fun playAnimation(track: Int, name: String, loop: Boolean = true, queue: Boolean = false): SpineTrackEntry? {
        return playTrackAnimation(track, AnimationData(name, loop, queue))
    }


    open fun playTrackAnimation(trackIndex: Int, data: AnimationData): SpineTrackEntry? {
        var t = trackIndex
        var entry = getTrackState().animationTracks[t]
        var current = getTrackState().trackNames[t]
        // Reuse is considered only for a playing entry on a request that is not forced.
        if (entry != null && entry.isPlaying && !data.forced){
            // Same name, not queued, and either still running or now looping: the existing entry
            // is kept, with looping switched on if requested.
            if (current == data.name && !data.queue && (!entry.isComplete || data.isLoop)) {
                if (data.isLoop) {
                    entry.setLoop(true)
                }
                getTrackState().onTrackPlayed(t, data, entry)
                return getTrackState().animationTracks[t]
            }
        }
        // A higher track with no current animation, like any delayed request, is first set to
        // empty and then gets the animation added after data.delay. Track 0 without a delay or
        // queue flag is replaced at once by setAnimation.
        var e = if (t > 0 && current == "") {
            getSpineObject().getState().setEmptyAnimation(t, 0f)
            getSpineObject().getState().addAnimation(t, data.name, data.isLoop, data.delay)
        } else if (data.queue) {
            getSpineObject().getState().addAnimation(t, data.name, data.isLoop, data.delay)
        }else if (data.delay > 1e-6f){
            getSpineObject().getState().setEmptyAnimation(t, 0f)
            getSpineObject().getState().addAnimation(t, data.name, data.isLoop, data.delay)
        } else {
            getSpineObject().getState().setAnimation(t, data.name, data.isLoop)
        }
        // A missing animation clears the stored entry but keeps the old name, logs a severe error
        // and returns null.
        if (e.isNull){
            getTrackState().animationTracks[t] = null
            var error = "===" + getTrackState().name + ": No such animation \"" + data.name + "\" track:" + t
            if (!getSpineObject().isLoaded) {
                error += " (skeleton not loaded)"
            }
            severe(error)
            return null
        }
        // A NaN mix falls back to the script's mix between the previous name (still stored until
        // the end) and the new one.
        var mix = if (!data.mix.isNaN()) data.mix else script.getMixDuration(getTrackState().trackNames[t], data.name)
        // A finite timeScale is used as given, while NaN or infinity falls back to the script's
        // per-animation speed; either way it is multiplied by script.speed, so speed 2 with 0.5
        // gives 1.
        var timeScale = script.speed * if (abs(data.timeScale) <= Float.MAX_VALUE) {
            data.timeScale
        } else{
            script.getAnimationSpeed(trackIndex, data.name)
        }
        e.setMixDuration(mix)
        e.timeScale = timeScale
        // A reversed entry gets one extra update(0) in addition to the one below.
        if (data.reverse) {
            e.setReverse(true)
            getSpineObject().update(0f)
        }
        getSpineObject().update(0f)
        if (CoreConfig.ASSERTS_ENABLED) {
            if (script.debugLogging || getTrackState().trackDebug) {
                var trackDuration = e.trackDuration
                var s = "===  " + getTrackState().name + ": tr" + t + ": \"" + current + "\" > \"" + data.name + "\" mix=" + mix + " loop=" + data.isLoop + " dur=" + trackDuration
                if (timeScale != 1f) s += " speed=$timeScale"
                if (data.queue) s += " queue"
                if (data.reverse) s += " reverse"
                if (data.queue && data.delay > 1e-6f) s += " delay=${data.delay}"
                p(s)
                if (data.name == getTrackState().trackNames[t]) {
                    p("===  ${getTrackState().name}: condition to reuse: ${!data.queue} && (${entry?.isComplete==false} || ${data.isLoop})")
                }
            }
        }
        // The new name and entry are stored only after logging, so the log shows the old name;
        // onTrackPlayed receives the previous entry.
        getTrackState().trackNames[t] = data.name
        getTrackState().animationTracks[t] = e
        getTrackState().onTrackPlayed(t, data, entry)
        return e
    }


    fun clearTrack(trackIndex: Int, mix: Float = 0f) {
        var t = trackIndex
        // Clearing an already-empty track does nothing.
        if (getTrackState().trackNames[t] == "" ) return
        // A NaN mix is treated as an instant switch to empty.
        var mix = if (mix.isNaN()) 0f else mix
        getSpineObject().getState().setEmptyAnimation(t, mix)


        if (CoreConfig.ASSERTS_ENABLED) {
            if (script.debugLogging || getTrackState().trackDebug) {
                p("===  ${getTrackState().name}: tr$t: \"${getTrackState().trackNames[t]}\" > \"\" mix=$mix")
            }
        }
        // Only the name is blanked and the stored entry stays, yet hasTrackAnimation now returns
        // false.
        getTrackState().trackNames[t] = ""
    }




}
