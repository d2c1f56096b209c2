/*
 * Moves an actor horizontally at its vx until it passes a limit, then finishes, panning and fading
 * an optional sound by screen position. doStart turns minX and maxX into world limits and starts
 * the sound, doTick advances worldX and refreshes the sound, and doFinish stops it and drops the
 * reference.
 */
package rs.lib.mp.gl.actor

import rs.lib.mp.sound.Sound

open class PanningSoundScript : Actor2dScript {
    @JvmField
    var minX = 0f
    @JvmField
    var maxX = 100f
    @JvmField
    var sound: Sound? = null
    @JvmField
    var screenWidth = Float.NaN
    @JvmField
    var fadeWidth = 0f
    @JvmField
    var volume = 1f

    protected var leftLimit = 0f
        private set
    protected var rightLimit = 0f
        private set

    constructor(actor: Actor) : super(actor)

    private fun updateSound() {
        // dx becomes the distance to the nearer edge: with minX 0, maxX 100, fadeWidth 20, screenX
        // 10 gives volume 0.5, 50 keeps 1, and 90 measures from maxX and gives 0.5.
        var dx = actor.screenX - minX
        if (dx > fadeWidth) dx = maxX - actor.screenX
        var fadeVolume = 1.0f
        if (dx < fadeWidth) {
            fadeVolume = dx / fadeWidth
        }

        // Maps 0..screenWidth to -1..1, so screenX 50 on width 200 pans to -0.5; without a width
        // the pan stays centered.
        val pan = if (!screenWidth.isNaN()) {
            actor.screenX / screenWidth * 2 - 1
        } else 0f
        fadeVolume *= volume
        sound?.pan = pan
        sound?.volume = fadeVolume
    }

    override fun doFinish() {
        val sound = sound
        sound?.let {
            sound.stop()
            sound.play = true
        }
        this.sound = null
    }

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        sound?.play = play
    }

    override fun doStart() {
        val projector = actor.projector
        leftLimit = minX
        rightLimit = maxX
        if (projector != null) {
            leftLimit = projector.applyScale(leftLimit, actor.worldZ)
            rightLimit = projector.applyScale(rightLimit, actor.worldZ)
        }
        leftLimit -= actor.width / 2
        rightLimit += actor.width / 2
        val sound = sound
        if (sound != null) {
            sound.play = if (!play) false else true
            sound.start()
        }
    }

    override fun doTick(time: Long) {
        // vx is scaled by time / 1000; on crossing the limit in the travel direction the actor is
        // clamped to it and finishes before any sound update, and a zero speed is checked against
        // the left limit only.
        val speed = actor.vx * time / 1000
        var x2 = actor.worldX + speed

        if (speed > 0) {
            if (x2 > rightLimit) {
                x2 = rightLimit
                actor.worldX = x2
                finish()
                return
            }
        } else {
            if (x2 < leftLimit) {
                x2 = leftLimit
                actor.worldX = x2
                finish()
                return
            }
        }
        actor.worldX = x2
        if (sound != null) {
            updateSound()
        }
    }

}
