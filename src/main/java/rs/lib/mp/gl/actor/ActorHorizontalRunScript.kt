package rs.lib.mp.gl.actor

/**
 * Runs its actor along x at the actor's vx (units a second) and finishes once the actor passes
 * [minX] running left or [maxX] running right. The actor fades in from each screen edge (x 0 and
 * [screenWidth]): alpha 0 at the edge, full [fadeWidth] inside it.
 */
class ActorHorizontalRunScript(actor: Actor) : Actor2dScript(actor) {
    var minX = 0f
    var maxX = 0f
    var screenWidth = 0f
    var fadeWidth = 0f

    override fun doTick(delta: Long) {
        val actor = actor
        actor.worldX += actor.vx * delta / 1000f
        val x = actor.worldX
        if (actor.vx < 0 && x <= minX || actor.vx > 0 && x >= maxX) {
            finish()
            return
        }
        if (fadeWidth > 0) actor.alpha = (minOf(x, screenWidth - x) / fadeWidth).coerceIn(0f, 1f)
    }
}
