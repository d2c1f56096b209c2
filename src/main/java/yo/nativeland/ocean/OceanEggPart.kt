/*
 * Runs an egg actor through a repeating cycle on the water: a DIVE wait, a RISE to the surface, a
 * FLOAT, a SINK, and then DIVE again. doAttach builds the actor, adds it to the life container and
 * the reflection layer, and subscribes tick to the renderer ticker. doDetach undoes each of these
 * steps. On every frame, tick adds bobbing, rocking and the current submersion to the actor, then
 * advances the phase. A submersion of 1 puts the content one actor height below its base, and 0
 * leaves it at the surface.
 */
package yo.nativeland.ocean

import rs.core.log
import rs.core.random.RandomUtils
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import kotlin.math.sin

class OceanEggPart : LandscapePart() {
    lateinit var actor: EggHuntPart
    lateinit var reflection: LandscapeReflection.ReflectionItem
    /**
     * DIVE is the waiting phase. The actor is made visible only when its timer runs out.
     */
    private var phase: EggPhase = EggPhase.DIVE
    private var phaseTimer: Long = 0
    private var submersion: Float = 0f
    private var contentBaseY: Float = 0f

    private fun startDive() {
        // Fully under, with a wait of 1000 to 4000 ms before the next rise.
        submersion = 1f
        phaseTimer = RandomUtils.randomLongBetween(1000, 4000)
    }

    private fun startFloat() {
        submersion = 0f
        // The egg stays at the surface for 500 to 1500 ms.
        phaseTimer = RandomUtils.randomFloatBetween(500f, 1.5E3f).toLong()
    }

    /**
     * Only DIVE and FLOAT reset submersion and the timer. RISE and SINK continue from the
     * submersion the previous phase left.
     */
    private fun setPhase(phase: EggPhase) {
        this.phase = phase
        if (phase == EggPhase.DIVE) {
            startDive()
        }
        if (phase == EggPhase.FLOAT) {
            startFloat()
        }
    }

    private val landscapeReflection: LandscapeReflection
        get() = (landscape as OceanLandscape).reflection

    val life: OceanLifePart
        get() = (landscape as OceanLandscape).life

    private fun positionActor() {
        val actor = actor
        // A random depth between 70 and 150 places the egg at a different distance on each rise.
        actor.worldZ = RandomUtils.randomFloatBetween(70f, 150f).toFloat()
        // Random x between the left and right screen edges, mapped into life.container
        // coordinates and inset by the actor's width so the egg never starts clipped at either
        // side.
        actor.screenX = RandomUtils.randomFloatBetween(
            life.container.globalToLocal(Point2(0.0f, 0.0f)).data[0] + actor.width,
            life.container.globalToLocal(Point2(context.renderer.width.toFloat(), 0.0f)).data[0] - actor.width
        )
    }

    private fun tick(elapsed: Long) {
        // This throws IllegalStateException if a tick arrives after the actor has been removed
        // from its parent.
        check(actor.parent != null)

        val delta = stage.renderer.ticker.deltaMs
        // The bob is sin(time % 2000 · π / 2000), which covers only half a wave. The offset
        // therefore runs from 0 to 0.05 times the height and back every 2 s. At 1000 ms with
        // height 35.8, it adds 1.79.
        val time = stage.renderer.ticker.timeMs

        // bobbing on the waves plus the current submersion depth
        actor.content.y = contentBaseY + actor.height * 0.05f * sin((time % 2000L * 3.1415927f / 2000L).toDouble())
            .toFloat() + submersion * actor.height
        // Rocking uses a full sine wave every 3000 ms, with an amplitude of about 0.098 radians.
        actor.content.rotation = sin((time % 3000L * 6.2831855f / 3000L).toDouble()).toFloat() * 0.09817477f
        when(phase) {
            OceanEggPart.EggPhase.DIVE-> {
                phaseTimer -= delta
                if (phaseTimer < 0L) {
                    phaseTimer = 0L
                    actor.isVisible = true
                    // The egg is shown and moved to a new place before it rises, so each rise
                    // appears somewhere different.
                    positionActor()
                    setPhase(EggPhase.RISE)
                }
            }
            OceanEggPart.EggPhase.FLOAT-> {
                phaseTimer -= delta
                if (phaseTimer < 0L) {
                    phaseTimer = 0L
                    setPhase(EggPhase.SINK)
                    return
                }
            }
            OceanEggPart.EggPhase.RISE-> {
                // Rising is linear: moving from 1 to 0 takes 3000 ms.
                submersion -= delta / 3.0E3f
                if (submersion < 0.0f) {
                    submersion = 0.0f
                    setPhase(EggPhase.FLOAT)
                    return
                }
            }
            OceanEggPart.EggPhase.SINK-> {
                // Sinking speeds up with depth. At 0 the rate is 1/5000 per ms, and at 0.5 it is
                // 6/5000 per ms.
                submersion += (((1 + 10*submersion) * delta) / 5.0E3f)
                if (submersion > 1.0f) {
                    submersion = 1.0f
                    // The egg is hidden once fully under, so the DIVE wait is never visible.
                    actor.isVisible = false
                    setPhase(EggPhase.DIVE)
                    return
                }
            }
        }
    }

    /**
     * Each step reverses one step of doAttach: the actor, the tick subscription and the
     * reflection.
     */
    override fun doDetach() {
        log("OceanEggPart.doDetach()")
        if (actor.parent != null) {
            life.container.removeChild(actor)
        }
        stage.renderer.ticker.onTick.remove(this::tick)
        landscapeReflection.removeReflection(reflection)
    }

    override fun doAttach() {
        log("OceanEggPart.doAttach()")
        val egg = context.eggHuntModel.getEgg(15)
        val b = EggHuntPart(egg, landscapeView)
        b.name = "egg1"
        b.rotation = 0.0f
        b.scale = 2.0f
        // The clip rectangle is centred on the origin horizontally, spans twice the width and
        // reaches one height upward. It is computed before the height is overridden.
        b.clipRect = Rect2(-b.width * 2.0f / 2.0f, -b.height, b.width * 2.0f, b.height)
        b.height = 35.8f
        // The base offset is half the height, which is 17.9.
        contentBaseY = b.height * 0.5f
        b.content.y = contentBaseY
        actor = b
        life.container.addChild(actor)
        reflection = LandscapeReflection.ReflectionItem(actor)
        reflection.alpha = 0.4f
        landscapeReflection.addReflection(reflection)
        stage.renderer.ticker.onTick.add(this::tick)
        // After a re-attach in any other phase, the existing timer and submersion are kept.
        if (phase == EggPhase.DIVE) {
            startDive()
        }
    }

    enum class EggPhase {
        SINK,
        RISE,
        FLOAT,
        DIVE
    }

}
