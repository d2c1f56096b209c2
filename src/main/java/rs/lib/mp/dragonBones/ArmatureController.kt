/*
 * Keeps armatures by name, creating missing ones lazily through the abstract createArmature, and
 * shows exactly one at a time as a child of display. selectArmature removes the previous
 * armature's display, adds the new one, starts trackName with playAnimation when playing and with
 * playOnce otherwise, then calls onArmatureSet and fires eventDispatcher. The time scale and track
 * name are stored so that armatures created or selected later pick them up. advanceTime forwards
 * time to the active armature only when enabled, and it throws if none is selected.
 */
package rs.lib.mp.dragonBones

import rs.core.event.UnitSignal
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

abstract class ArmatureController(public val display: DisplayObjectContainer) {

    var activeArmature: Armature? = null
        private set
    protected lateinit var armatureFactory: ArmatureFactory
    private var trackName: String? = null
    var enabled: Boolean = false
    private var playing: Boolean = false
    private var disposed: Boolean = false

    val eventDispatcher = UnitSignal()

    private val armatures = HashMap<String, Armature>()

    /**
     * NaN means no time scale has been set yet; addArmature applies the scale only after
     * setTimeScale has given a real value.
     */
    private var timeScale: Float = Float.NaN

    fun addArmature(armature: Armature) {
        // The armature's name is the map key: a null name throws, and a second armature with the
        // same name replaces the first.
        val animationName = armature.name ?: error("Required value was null.")
        armatures[animationName] = armature
        if (!timeScale.isNaN()) {
            armature.animation.setTimeScale(timeScale)
        }
    }

    fun advanceTime(time: Long) {
        if (!enabled) return
        val armature = activeArmature ?: error("Required value was null.")
        armature.advanceTime(time)
    }

    fun dispose() {
        // Deselecting first removes the active display from the container and stops its animation
        // if playing, before every armature is disposed.
        selectArmature(null)
        for (armature in armatures.values) {
            armature.dispose()
        }
        disposed = true
    }

    abstract fun createArmature(name: String): Armature

    open protected fun onArmatureSet() {
    }

    fun requireActiveArmature(): Armature {
        return activeArmature ?: error("Required value was null.")
    }

    fun getArmature(name: String): Armature {
        var result = armatures[name]
        if (result == null) {
            result = createArmature(name)
            this.addArmature(result)
        }
        return result!!
    }

    fun selectArmature(name: String?): Armature? {
        val canvasArmature = activeArmature
        // Selecting the already active name returns it without restarting its track; with no
        // active armature, a null name matches and returns null.
        if (canvasArmature?.name == name) return activeArmature
        if (canvasArmature != null) {
            val d : DisplayObject = canvasArmature.display
            if (d.parent != null) {
                display.removeChild(d)
            }
            if (playing) {
                canvasArmature.animation.stop()
            }
            activeArmature = null
        }
        // A null name only clears the current selection.
        if (name == null) return null
        val result = getArmature(name)
        display.addChild(result.display)
        activeArmature = result
        if (playing) {
            result.animation.playAnimation(trackName)
        } else {
            result.animation.playOnce(trackName)
        }
        onArmatureSet()
        eventDispatcher.fire()
        return result
    }

    fun setTrackName(name: String) {
        if (trackName === name) return
        trackName = name
    }

    fun setTimeScale(value: Float) {
        if (timeScale == value) return
        timeScale = value
        for (armature in armatures.values) {
            armature.animation.setTimeScale(value)
        }
    }

    fun play() {
        if (playing) return
        // playing is set even when the method skips below, so a later selectArmature starts the
        // track with playAnimation.
        playing = true
        val state = activeArmature
        if (state != null && trackName != null) {
            val animation = state.animation
            if (!animation.isPlaying()) animation.playAnimation(trackName)
            // Throws if the player has no current state after playAnimation.
            val animationState = animation.currentState ?: error("Required value was null.")
            animationState.play()
        } else {
            severe("no armature selected or track name is not set, skipped")
        }
    }

    /**
     * With no armature active (play() before any was selected), only playing is cleared.
     */
    fun stop() {
        if (playing) {
            playing = false
            val armature = activeArmature ?: return
            if (armature.animation.isPlaying()) armature.animation.stop()
        }
    }
}
