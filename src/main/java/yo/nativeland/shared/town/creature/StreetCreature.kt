/*
 * Adds a short hop animation and positional sound playback to a landscape creature. startFalling
 * captures the current worldY; each tick then waits out delay and moves worldY out by amplitude
 * and back in a triangle over duration, before restoring the base height.
 */
package yo.nativeland.shared.town.creature

import kotlin.math.abs
import rs.core.random.requireRandomElement
import yo.lib.mp.gl.landscape.parts.creature.Creature
import yo.nativeland.shared.town.street.StreetLife

abstract class StreetCreature(private val streetCreatureContext: StreetCreatureContext) : Creature(streetCreatureContext) {

    private var delay = 0f
    @JvmField
    var sounds:Array<String>? = null
    private var falling: Boolean = false
    private var elapsed: Float = 0f
    private var baseY = 0f
    private var amplitude = 40f
    private var duration = 250f
    @JvmField
    var volume = 1f
    val streetLife: StreetLife
        get() = streetCreatureContext.streetLife

    fun startFalling() {
        if (falling) return
        baseY = worldY
        falling = true
        elapsed = 0f
    }

    override fun tick(dt: Long) {
        if (isDisposed) return;
        super.tick(dt)
        if (falling) {
            elapsed += dt
            val k = (elapsed - delay)
            if (k < 0) return
            var f = k / duration
            if (f > 1) {
                elapsed = 0f
                falling = false
                worldY = baseY
                return
            }
            // Turns progress into a triangle peaking at the midpoint: f of 0.25 gives 0.5, and f
            // of 0.5 gives 1.
            f = 2 * (0.5f - abs(f - 0.5f))
            worldY = baseY + amplitude * f
        }
    }

    protected fun playRandomSound() {
        val renderer = landscapeView.getRenderer()
        val handle = landscapeView.context.soundHandle
        val list = this.sounds ?: return
        if (handle == null) return
        val sound = requireRandomElement(list)
        var volume = this.volume
        val work = streetLife.lengthScale
        if (!work.isNaN()) {
            // Volume falls with the square of depth relative to lengthScale, so lengthScale 10 at
            // worldZ 20 gives a quarter.
            volume *= (work * work / (worldZ * worldZ))
        }
        var balance = screenX / landscapeView.width
        // Maps screen position across the view width to a stereo balance from -1 at the left edge
        // to 1 at the right.
        balance = (balance * 2 - 1)
        handle.play("core/" + sound, 1f.coerceAtMost(0f.coerceAtLeast(volume)), 1f.coerceAtMost((-1f).coerceAtLeast(balance)), 0)
    }

    fun isFalling() = falling

    fun setDuration(duration: Float) {
        this.duration = duration
    }

    fun setDelay(delay: Float) {
        this.delay = delay
    }

    fun setAmplitude(amplitude: Float) {
        this.amplitude = amplitude
    }
}
