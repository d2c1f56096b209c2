/*
 * Places ghost actors on a fixed set of vector points along the street, with one actor per point.
 * It also keeps a separate death actor present only while the context's holiday check with
 * argument 1 passes and the context is validated. Starting allocates the occupancy array, and the
 * interval range and death state are refreshed on start and on day or full context changes.
 * doSpawn keeps at most four ordinary ghosts alive; each actor claims a random free point and is
 * released by a tween-queue listener that disposes it. The death listener disposes the finished
 * death and re-runs the holiday check, so a new one appears while the holiday holds.
 */
package yo.nativeland.shared.town.street

import kotlin.random.Random
import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import rs.core.info
import rs.core.random.RandomUtils
import rs.core.severe
import rs.lib.mp.gl.actor.ActorEvent
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.VectorPoint
import yo.lib.mp.gl.landscape.parts.halloween.GhostActor

public class GhostsController(streetLife: StreetLife) : AbstractStreetActivity(streetLife) {
    private var deathGhost: GhostActor? = null
    private var ghostSpawnCount = 0
    /**
     * Parallel to vectorPoints: slot i holds the actor occupying point i, or null when free. It is
     * sized in onStart, so vectorPoints must be assigned before start.
     */
    private lateinit var pointsTaken: Array<GhostActor?>
    lateinit var vectorPoints: Array<VectorPoint>

    override fun canSpawn(): Boolean {
        streetLife.manStreetIndices
        return false
    }

    private fun spawnDeath() {
        // Callers check deathGhost first, so a second death while one exists is an error rather
        // than a replacement.
        if (deathGhost != null) {
            throw IllegalStateException("death is not null")
        }
        val landscape = streetLife.view
        var scale = streetLife.scale
        val symbol = streetLife.actorsSpriteTree.findDisplayObject("DeathSymbol")
        var death = GhostActor(landscape, checkNotNull(symbol), "death")
        death.isZOrderUpdateEnabled = true
        death.identityVolumeZ = 805 * streetLife.scale
        streetLife.addActor(death)
        death.tweenQueue.addListener(deathGhostListener)

        val projection = streetLife.view.requireProjector()
        // Throws when every point is occupied.
        var p = checkNotNull(claimPoint(death))
        death.worldX = p.x * scale
        var py = p.y
        // A point with a NaN height is placed at ground level 0 instead of getting a scaled NaN.
        if (java.lang.Float.isNaN(py)) {
            death.worldY = 0f
        }
        else {
            death.worldY = (p.y * scale)
        }
        death.worldZ = projection.getDepthScale((p.z * scale))
        // Picks direction 1 or 2 with equal odds.
        val direction = if (Random.nextFloat() < 0.5) 1 else 2
        death.direction = direction
        // Yields 10000 to 25000; for example, a random value of 0.4 gives (10 + 6) * 1000 = 16000.
        death.lifeSpan = (10 + 15 * Random.nextFloat()) * 1000

        // Size 2 while the sky is not dark, 1 otherwise.
        death.scale = if (!streetLife.landscapeContext.sky.isDark) 2f else 1f
        death.start()

        deathGhost = death
    }

    private fun spawnGhost2() {
        info("spawnGhost()")
        // Counted before the point is claimed; ghostListener decrements it when the actor
        // finishes.
        ghostSpawnCount++
        var landscape = streetLife.view
        val scale = streetLife.scale
        val rc = streetLife.actorsSpriteTree
        val symbolName = if (Random.nextFloat() < 0.5) "Ghost2Symbol" else "Ghost1Symbol"
        val ghost: GhostActor = GhostActor(landscape, checkNotNull(rc.findDisplayObject(symbolName)), "ghost").apply {
            autodispose = true
            setBodyAlpha(0.1f)
            glowing = false
            useBrightColor = false
            isZOrderUpdateEnabled = true
            identityVolumeZ = 805 * streetLife.scale
            lifeSpan = 15000f
        }

        var point = checkNotNull(claimPoint(ghost))
        ghost.worldX = point.x * scale
        var py = point.y
        if (java.lang.Float.isNaN(py)) {
            ghost.worldY = 0f
        }
        else {
            ghost.worldY = (point.y * scale)
        }
        ghost.worldZ = checkNotNull(ghost.projector).getDepthScale((point.z * scale))
        streetLife.addActor(ghost)
        ghost.tweenQueue.addListener(ghostListener)
        ghost.start()
    }

    /**
     * A collision is only logged; the new actor still overwrites the slot.
     */
    private fun takePoint(index: Int, ghost: GhostActor) {
        if (pointsTaken[index] != null) {
            severe("GhostsController.takePoint(), point already taken, index=${index}, ghost=${ghost}")
        }
        pointsTaken[index] = ghost
    }

    private fun claimPoint(ghost: GhostActor): VectorPoint? {
        val index = findFreePoint()
        if (index == -1) {
            return null
        }
        val point = vectorPoints[index]
        takePoint(index, ghost)
        return point
    }

    override fun getSpawnCount(): Int {
        return 1
    }

    override fun doSpawn(force: Boolean) {
        // Caps ordinary ghosts at four live at once.
        if (ghostSpawnCount < 4) {
            spawnGhost2()
        }
    }

    override fun onStart() {
        pointsTaken = arrayOfNulls(vectorPoints.size)
        updateRange()
        updateDeath()
    }

    override fun onStop() {
        if (deathGhost != null) {
            disposeDeath()
        }
    }

    private fun disposeDeath() {
        var death = deathGhost
        if (death == null) return
        releasePoint(death)
        // Only detaches when the actor is still attached, so disposing after it was removed
        // elsewhere does not fail.
        if (death.parent != null) {
            streetLife.removeActor(death)
        }
        death.run{
           tweenQueue.removeListener(deathGhostListener)
            dispose()
        }
        deathGhost = null
    }

    private fun findFreePoint(): Int {
        // Probes circularly from a random start so actors spread over the points; with five
        // points, start 3 and slots 3 and 4 taken, index goes 3, 4, wraps to 0 and returns 0 if it
        // is free.
        var index = RandomUtils.randomIndex(vectorPoints)
        val length = vectorPoints.size
        var i = 0
        while (i < length) {
            if (pointsTaken[index] == null) {
                // we found free point
                break
            }
            else {
                index += 1
                if (index == length) {
                    index = 0
                }
            }
            i++
        }
        // After a full loop with no break, index is back at its start, which is taken, so -1
        // signals that all points are occupied.
        if (pointsTaken[index] != null) {
            // no free point
            index = -1
        }
        return index
    }

    private fun releasePoint(ghost: GhostActor?) {
        val length = pointsTaken.size
        for (i in 0 until length) {
            // Compares by equality and clears only the first matching slot.
            if (ghost == pointsTaken[i]) {
                pointsTaken[i] = null
                break
            }
        }
    }

    private val ghostListener: ObjectEventListener<ActorEvent> = object : ObjectEventListener<ActorEvent> {
       override fun onEvent(event: ActorEvent) {
           val ghost = event.actor as GhostActor
           // dispose all
           ghost.run {
               tweenQueue.removeListener(this@GhostsController.ghostListener)
               dispose()
           }
           // Freeing the slot and lowering the count lets doSpawn create a replacement.
           releasePoint(ghost)
           ghostSpawnCount--
       }
    }

    private val deathGhostListener = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(event: ActorEvent) {
            val ghost = deathGhost
            releasePoint(ghost)
            disposeDeath()
            // Re-checks the holiday state so a new death spawns at a fresh random point while it
            // still holds.
            updateDeath()
        }
    }

    companion object {
        /**
         * The day range spans 60000 to 240000; the holiday range is fixed at 1000.
         */
        private val dayRange = FloatRange(60000f, 4 * 60000f)
        private val nightRange = FloatRange(1000f, 1000f)
    }

    private fun updateDeath() {
        val context = streetLife.landscapeContext
        val isHalloweenEvening = (context.momentEvent.isHoliday(1) && context.isValidated)

        // Nothing to do when the wanted state already matches whether a death exists, which keeps
        // spawnDeath from throwing.
        if (isHalloweenEvening == (deathGhost != null)) {
            return
        }

        if (isHalloweenEvening) {
            spawnDeath()
        }
        else {
            disposeDeath()
        }
    }

    private fun updateRange() {
        intervalRange = dayRange
        val context = streetLife.landscapeContext

        val isHalloweenEvening = (context.momentEvent.isHoliday(1) && context.isValidated)

        if (isHalloweenEvening) {
            intervalRange = nightRange
        }
    }


    override fun onDelta(delta: ContextDelta) {
        // Other deltas leave the range and the death unchanged.
        if (delta.allChanged || delta.dayChanged) {
            updateRange()
            updateDeath()
        }
    }
}
