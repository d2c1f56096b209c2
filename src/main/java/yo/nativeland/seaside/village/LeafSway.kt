/*
 * Rotates every child of a sprite whose name starts with "leaf" along a sine, driven by its own
 * timer. Each leaf keeps a phase that advances with the amplitude on every tick, while scale,
 * derived from amplitude, sets how far the leaf turns. setTimerRunning starts or stops the
 * ticking, and dispose stops it and detaches the listener.
 */
package yo.nativeland.seaside.village

import java.util.ArrayList
import rs.core.event.EventListener
import rs.core.time.RsTimer
import rs.lib.mp.pixi.DisplayObjectContainer

class LeafSway(private val sprite: DisplayObjectContainer) {
    private var scale = 1f
    private val timer = RsTimer(25L)

    private val timerTickListener = object : EventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            swayLeaves()
        }
    }

    private val leaves: Array<Leaf>

    init {
        timer.onTick.add(timerTickListener)
        val n = sprite.children.size
        val list = ArrayList<Leaf>()
        for (i in 0 until n) {
            val c = sprite.getChildAt(i)
            // A child with a null name throws IllegalStateException.
            val name = c.name ?: error("Required value was null.")
            if (!name.startsWith("leaf")) continue

            val leaf = Leaf(c)
            leaf.angle = Math.round(kotlin.random.Random.nextFloat() * 360).toFloat()
            list.add(leaf)
        }

        leaves = list.toTypedArray<Leaf>()
    }

    var amplitude: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            val a = Math.abs(value)
            // Scale is 0.8 times |amplitude| with a floor of 3.2: amplitude 10 gives 8, and
            // amplitude 2 gives 3.2.
            scale = 0.8f * a
            if (a < 4) {
                scale = 0.8f * 4
            }
        }

    private fun swayLeaves() {
        for (leaf in leaves) {
            swayLeaf(leaf)
        }
    }
    private fun swayLeaf(leaf: Leaf) {
        leaf.angle = (leaf.angle + amplitude * 0.2f * Math.PI / 180).toFloat()
        // Peak rotation is 2*scale degrees converted to radians, so scale 8 swings a leaf ±16
        // degrees. A negative amplitude runs the phase backwards.
        leaf.dob.rotation = (Math.sin(leaf.angle.toDouble()) * scale * Math.PI / 180 * 2).toFloat()
    }

    fun dispose() {
        setTimerRunning(false)
        timer.onTick.remove(timerTickListener)
    }

    fun setTimerRunning(value: Boolean) {
        if (value) {
            timer.start()
        }
        else{
            timer.stop()
        }
    }

}
