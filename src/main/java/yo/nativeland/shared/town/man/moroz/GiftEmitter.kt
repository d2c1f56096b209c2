/*
 * Spawns a burst of gift-box, ribbon-stripe and star particles from the Moroz creature's position
 * and steps them each tick. emit lazily inserts one container into the creature's parent just
 * after the creature, builds each particle from a sprite-tree symbol, sets its launch velocities
 * and activates it. Activation registers the particle in this emitter's list, and updateParticles
 * advances every registered particle. A particle drops out of the list itself by calling
 * removeParticle when it comes to rest. Particles read the emitter's threshold and scale on every
 * update, so scale set by the latest emit governs all live particles.
 */
package yo.nativeland.shared.town.man.moroz

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.pow
import kotlin.random.Random
import rs.core.random.RandomUtils
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.ParticleRecycler

class GiftEmitter (moroz: MorozCreature) {
    var layer: ParticleRecycler? = null
    private var container: DisplayObjectContainer? = null
    private val creature: MorozCreature = moroz
    var scale: Float = 1f
        private set
    /**
     * Squared at construction: 0.02² = 0.0004, used by Particle as a per-time-unit pull scaled by
     * scale.
     */
    val threshold: Float = 0.02f.toDouble().pow(2.0).toFloat()
    private val particles = ArrayList<Particle>()

    /**
     * Detaches the container from its parent, if any, and forgets it, so the next emit builds a
     * fresh one.
     */
    fun removeContainer() {
        val c = container
        if (c != null) {
            c.parent?.removeChild(c)
            container = null
        }
    }

    /**
     * Only drops the reference without detaching. A container that still has a parent is then left
     * in place, and the next emit creates a new one.
     */
    fun resetContainer() {
        container = null
    }

    fun emit() {
        val current = container
        // The container is (re)built when missing or detached. It sits right after the creature
        // and takes a pseudoZ halfway to the next sibling, e.g. worldZ 10 and next pseudoZ 14 give
        // 12. With no next sibling, or a NaN pseudoZ, it uses worldZ + 1.
        if (current?.parent == null) {
            val parent = creature.requireParent()
            val index = parent.children.indexOf(creature)
            val newCon = DisplayObjectContainer().also { this.container = it }
            newCon.name = "particleContainer"
            var pseudoZ = creature.worldZ + 1
            if (index < parent.children.size - 1) {
                val displayObject = parent.getChildAt(index + 1)
                val nextZ = displayObject.pseudoZ
                if (!nextZ.isNaN()) pseudoZ = creature.worldZ + (nextZ - creature.worldZ) / 2
            }
            newCon.pseudoZ = pseudoZ
            parent.addChildAt(newCon, index + 1)
        }
        val container = this.container!!
        val point = container.globalToLocal(creature.localToGlobal(Point2(0f, 0f)))
        // Normalised so a creature with scale 1 and speed 0.35 gives scale 1. Faster or larger
        // creatures throw particles harder.
        this.scale = creature.scale * creature.speed / 0.35f
        var numParticles = 20
        var particle: Particle? = null
        var yBase = 0f
        var num = RandomUtils.randomIntIn(8, 20)
        val kind: Int = if (Random.nextFloat() < 0.1) 2 else 1
        var lineRand = (Random.nextFloat() * 0.4 + 0.8).toFloat()
        // Each check draws a fresh random number. The 10% branch gives a spread of 1.5 with 20
        // particles, and about 5% of the remainder give 2.5 with 28. Otherwise there are num
        // particles with a spread between 0.8 and 1.2.
        if (Random.nextFloat() < 0.1) {
            lineRand = 1.5f
            numParticles = 20
        } else if (Random.nextFloat() < 0.05) {
            lineRand = 2.5f
            numParticles = 28
        } else {
            numParticles = num
        }
        for (i in 0 until numParticles) {
            val roll = Random.nextFloat()
            when (kind) {
                1 -> {
                    if (roll < 0.3) {
                        particle = createGiftBox()
                        yBase = 20f
                    } else if (roll < 0.9) {
                        particle = createGiftStripe()
                        yBase = 0f
                    } else {
                        particle = createGiftStar()
                        yBase = 0f
                    }
                }
                2 -> {
                    particle = createGiftStar()
                    yBase = 0f
                }
            }
            checkNotNull(particle)
            particle!!.posX = point.data[0]
            particle!!.posY = point.data[1]
            // Launch speeds per time unit: a box with yBase 20, roll 0.5, spread 1 and scale 1
            // gets (20 + 25)/1000 = 0.045 in either sign. velX gets -(150 + 100)/1000 = -0.25.
            particle!!.velY =
                (yBase + Random.nextFloat() * 50 * lineRand) / 1000f * this.scale
            if (Random.nextFloat() < 0.5) particle!!.velY = -particle!!.velY
            particle!!.velX =
                -(150f + Random.nextFloat() * 200 * lineRand) / 1000f * this.scale
            // Each particle lands up to 10 × scale below the emit point, so a burst settles into a
            // shallow band instead of one line.
            particle!!.groundY =
                point.data[1] + Random.nextFloat() * 10 * (this.scale)
            particle!!.spin = (Random.nextFloat() * PI * 2).toFloat()
            container.addChild(particle!!.view)
            layer?.addParticle(particle!!.view)
            particle!!.activate()
        }
    }

    fun addParticle(p: Particle) {
        particles.add(p)
    }

    fun removeParticle(p: Particle) {
        // p must already be registered, because indexOf returns -1 otherwise and removeAt then
        // throws.
        val i = particles.indexOf(p)
        particles.removeAt(i)
    }

    fun updateParticles(deltaTime: Long) {
        var i = 0
        var n = particles.size
        while (i < n) {
            val p = particles[i]
            p.update(deltaTime)
            // An inactive particle has already removed itself during update, shifting later items
            // down one slot. Stepping i back and shrinking n keeps the next particle from being
            // skipped.
            if (!p.active) {
                i--
                n--
            }
            i++
        }
    }

    private fun createGiftBox(): Particle {
        var mc = creature.streetLife.actorsSpriteTree.getDisplayObject("GiftBox") as DisplayObjectContainer
        val ribbon = mc.getChildByName("ribbon")
        val body = mc.getChildByName("body")
        val color = colors.size
        // Colors come in body/ribbon pairs, so pick an even index
        val colorIndex = floor(color * Random.nextFloat() / 2f) * 2
        // With 12 colours, a roll of 0.3 gives floor(12 × 0.3 / 2) × 2 = 2, so the body takes
        // colors[2] and the ribbon colors[3]. The highest index reachable is 10, so the ribbon
        // index stays in range.
        body!!.color = colors.get(colorIndex.toInt())
        ribbon!!.color = colors.get(colorIndex.toInt() + 1)
        val scale = ((0.4 + Random.nextFloat() * 0.4) * creature.scale).toFloat()
        mc.scaleX = scale
        mc.scaleY = scale
        val particle = Particle(this, mc)
        particle.hasSpin = true
        particle.bounce = (0.4 + Random.nextFloat() * 0.0).toFloat()
        return particle
    }

    private fun createGiftStar(): Particle {
        val mc = creature.streetLife.actorsSpriteTree.getDisplayObject("GiftStar") as DisplayObjectContainer
        mc.color = 0xFFE868
        val scale = ((0.3 + Random.nextFloat() * 0.4) * creature.scale).toFloat()
        mc.scaleX = scale
        mc.scaleY = scale
        val particle = Particle(this, mc)
        particle.hasSpin = false
        particle.bounce = (0.4 + Random.nextFloat() * 0.1).toFloat()
        return particle
    }

    private fun createGiftStripe(): Particle {
        val mc = creature.streetLife.actorsSpriteTree.getDisplayObject("GiftStripe") as DisplayObjectContainer
        mc.color = RandomUtils.randomElement(colors)
        val scale = ((0.3 + Random.nextFloat() * 0.2) * creature.scale).toFloat()
        mc.scaleX = scale
        mc.scaleY = scale
        val particle = Particle(this, mc)
        particle.isStripe = true
        particle.bounce = 0.2f
        particle.drag = 0.0f
        return particle
    }

    companion object {
        /**
         * Laid out in body/ribbon pairs for createGiftBox. createGiftStripe picks any single
         * entry.
         */
        private val colors = intArrayOf(
            0x11C4FF, 0x84E1FF, 0xFF7BB9, 0xFFCCC7, 0x73DC4A, 0x9AEF79, 0xFFA500, 0xFFCA68, 0xFEE558, 0xFFF5C0,
            0xFFFFFF, 0xDC6262
        )
    }
}
