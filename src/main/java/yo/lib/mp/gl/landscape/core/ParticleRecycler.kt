/*
 * Particles are kept in insertion order. When more than maxParticles are live, the oldest moves to
 * a fading list, and a ticker listener lowers its alpha each tick until it reaches zero. It is
 * then removed from its parent, and an emptied "particleContainer" is dropped too. Containers get
 * a depth-based colour transform when first seen and again on light or full context changes. The
 * tick listener stays registered only while something is fading, and release detaches from both
 * the context and the ticker.
 */
package yo.lib.mp.gl.landscape.core

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.ContextDelta

/**
 * Keeps the number of live particles limited, fading out and removing the oldest ones.
 */
class ParticleRecycler(private val landscapeView: LandscapeView) {
    private var scheduled = false
    /**
     * Alpha falls by deltaMs * fadeStep per tick, so a particle at alpha 1 fades out over about
     * 1000 ms.
     */
    val fadeStep = 0.001f
    private val maxParticles = 50
    private val colorTransform = ColorUtil.createColorTransform()

    companion object

    private val containers = ArrayList<DisplayObjectContainer>()
    private val particles = ArrayList<DisplayObject>()
    private val fadingParticles = ArrayList<DisplayObject>()

    private val contextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as ContextDelta

            if (delta.allChanged || delta.lightChanged) applyColorsToContainers()
        }
    }

    private val tickListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val dt = landscapeView.context.renderer.ticker.deltaMs
            var i = 0
            var n = fadingParticles.size
            while (i < n) {
                var dob = fadingParticles[i]
                var alpha = dob.alpha
                alpha -= dt * fadeStep
                if (alpha <= 0) {
                    fadingParticles.removeAt(i)
                    val parent = dob.parent
                    if (parent != null) {
                        parent.removeChild(dob)
                        // The container is removed from its own parent and from containers only
                        // once it is empty and named "particleContainer".
                        if (parent.children.size == 0 && parent.name === "particleContainer") {
                            val index = containers.indexOf(parent)
                            if (index == -1) {
                                severe("container not found")
                            }
                            checkNotNull(parent.parent).removeChild(parent)
                            containers.removeAt(index)
                        }
                    }
                    // Decrementing i and n keeps the index on the element that shifted into slot i
                    // after removal; alpha is set to 0 so the removed object ends fully
                    // transparent.
                    i--
                    n--
                    alpha = 0f
                }
                dob.alpha = alpha
                i++
            }

            // With nothing left to fade, the listener unregisters itself, and the next overflow in
            // addParticle registers it again.
            if (fadingParticles.size == 0) {
                landscapeView.context.renderer.ticker.onTick.removeListener(this)
                scheduled = false
            }
        }
    }

    private fun applyColorTransform(dob: DisplayObject) {
        // Depth is pseudoZ normalised by the view's pseudoZScale; for example, pseudoZ 200 with a
        // scale of 400 gives 0.5.
        var f = dob.pseudoZ / landscapeView.depthInfo.pseudoZScale
        landscapeView.context.findColorTransform(colorTransform, f)
        dob.setColorTransform(colorTransform)
    }

    private fun applyColorsToContainers() {
        for (i in containers.indices) {
            val container = containers[i]
            applyColorTransform(container)
        }
    }

    /**
     * dob must already have a parent; its container is tinted the first time it appears.
     */
    fun addParticle(dob: DisplayObject) {
        particles.add(dob)
        val container = checkNotNull(dob.parent)
        if (containers.indexOf(container) == -1) {
            containers.add(container)
            applyColorTransform(container)
        }
        // Only one particle starts fading per call, so adding the 51st particle moves the first
        // one added to the fading list.
        if (particles.size > maxParticles) {
            fadingParticles.add(particles.removeAt(0))
            if (!scheduled) {
                val renderer = landscapeView.context.renderer
                renderer.ticker.onTick.addListener(tickListener)
                scheduled = true
            }
        }
    }

    /**
     * Removes both live and fading particles from their parents and empties both lists, but does
     * not unregister the tick listener.
     */
    fun clearParticles() {
        for (i in particles.indices) {
            val p = particles[i]
            val parent = p.parent
            if (parent != null) {
                parent.removeChild(p)
                severe("particle, removed, p=${p.name}")
            } else {
                severe("particle, no parent, p=${p.name}")
            }
        }
        particles.clear()

        for (i in fadingParticles.indices) {
            val p = fadingParticles[i]
            val parent = p.parent
            if (parent != null) parent.removeChild(p)
        }
        fadingParticles.clear()
    }

    fun release() {
        landscapeView.context.changeEvent.removeListener(contextListener)
        if (scheduled) {
            landscapeView.context.renderer.ticker.onTick.removeListener(tickListener)
            scheduled = false
        }

        clearParticles()
    }

    init {
        // Subscribes at construction; release is the only place that unsubscribes.
        landscapeView.context.changeEvent.addListener(contextListener)
    }
}
