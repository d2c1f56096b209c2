package rs.lib.mp.pixi

import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Emits copies of [clip]'s frames from the clip's origin along the way the clip points (its
 * rotation): each copy drifts outward by one clip length and fades out over [LIFE_MS]. While
 * enabled and visible, copies are spawned evenly over a life, so about [particleCount] are alive
 * at once. The emitter places itself just behind the clip in the clip's parent, and draws in the
 * same space.
 */
class ClipEmitter(private val clip: FrameSequenceTexture) : DisplayObjectContainer() {
    var particleCount = 0

    private val live = ArrayList<Particle>()
    private val idle = ArrayList<TextureBitmap>()
    /** Spawns owed but not yet made; a fraction carries over to the next frame. */
    private var owed = 0f

    private class Particle(val view: TextureBitmap, val x: Float, val y: Float, val dx: Float, val dy: Float) {
        var ageMs = 0f
    }

    init {
        name = "clipEmitter"
        clip.parent?.let { it.addChildAt(this, it.children.indexOf(clip)) }
    }

    override fun frameUpdate(time: Long) {
        step(time.toFloat())
        super.frameUpdate(time)
    }

    /** Ages the particles by [dtMs], drops the finished ones and spawns the ones owed. */
    internal fun step(dtMs: Float) {
        for (i in live.size - 1 downTo 0) {
            val p = live[i]
            p.ageMs += dtMs
            val t = p.ageMs / LIFE_MS
            if (t >= 1f) {
                removeChild(p.view)
                idle.add(p.view)
                live.removeAt(i)
                continue
            }
            p.view.x = p.x + p.dx * t
            p.view.y = p.y + p.dy * t
            p.view.alpha = START_ALPHA * (1f - t)
        }
        if (!isEnabled || !isVisible || particleCount <= 0) {
            owed = 0f
            return
        }
        owed += particleCount * dtMs / LIFE_MS
        while (owed >= 1f && live.size < particleCount) {
            owed -= 1f
            spawn()
        }
        if (owed >= 1f) owed = 0f
    }

    private fun spawn() {
        val frames = clip.subTextures
        val region = frames[Random.nextInt(frames.size)]
        val view = idle.removeLastOrNull()?.also { it.setRegion(region) } ?: TextureBitmap(region)
        view.pivotX = clip.pivotX
        view.pivotY = clip.pivotY
        view.scaleX = clip.scaleX
        view.scaleY = clip.scaleY
        view.rotation = clip.rotation
        // One clip length along the clip's direction, e.g. straight down at rotation PI / 2.
        val length = DisplayUtils.getWidth(clip)
        val p = Particle(view, clip.x, clip.y, cos(clip.rotation) * length, sin(clip.rotation) * length)
        view.x = p.x
        view.y = p.y
        view.alpha = START_ALPHA
        live.add(p)
        addChild(view)
    }

    /** Leaves the clip's parent; the particles are disposed with this container. */
    override fun dispose() {
        parent?.removeChild(this)
        for (view in idle) view.dispose()
        idle.clear()
        live.clear()
        super.dispose()
    }

    companion object {
        const val LIFE_MS = 1000f
        private const val START_ALPHA = 0.5f
    }
}
