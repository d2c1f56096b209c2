/*
 * Adds four pumpkin actors to the landscape container while the moment is holiday 1 and the
 * context is validated, and disposes them otherwise. updateVisibility runs on init and on full or
 * day context changes. It acts only when availability differs from the active flag. doDetach
 * disposes any live pumpkins and clears the flag, so a later init can add them again.
 */
package yo.nativeland.americana

import kotlin.math.PI
import rs.core.random.RandomUtils
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.halloween.PumpkinActor

class AmericanaHalloween() : LandscapePart() {
    /**
     * Pumpkins now in the container: filled by addPumpkin, emptied by disposeParts.
     */
    private val parts = ArrayList<PumpkinActor> ()

    /**
     * True while the pumpkins exist, so they are never added twice.
     */
    private var active = false

    private fun addHalloweenParts() {
        val landscape = this.landscapeView.landscape as AmericanaLandscape
        val view = landscape.view
        // checkNotNull throws IllegalStateException when the view has no projector, so no pumpkin
        // is placed without one.
        val projection = checkNotNull(view.projector)

        var part = createPart()
        part.screenX = 218*getVectorScale()
        // Random tilt within ±10 degrees, turned into radians; e.g. 10 degrees gives about 0.1745.
        part.rotation = (RandomUtils.randomSpread(-10f, 10f) * PI / 180f).toFloat()
        // Only this first pumpkin gets an extra 50 scaled units of depth and is moved 25 scaled
        // units down.
        part.worldZ = projection.getDepthScale(getVectorScale()*1120) + getVectorScale()*50f
        part.y += getVectorScale()*25f
        part.scale = 1.2f
        addPumpkin(part)

        part = createPart()
        part.screenX = 540*getVectorScale()
        part.rotation = (RandomUtils.randomSpread(-10f, 10f) * PI / 180f).toFloat()
        part.worldZ = projection.getDepthScale(getVectorScale()*1139)
        part.scale = 1.2f
        addPumpkin(part)

        part = createPart()
        part.screenX = 840*getVectorScale()
        part.rotation = (RandomUtils.randomSpread(-10f, 10f) * PI / 180f).toFloat()
        part.worldZ = projection.getDepthScale(getVectorScale()*1130)
        part.scale = 0.9f
        addPumpkin(part)

        part = createPart()
        part.screenX = 450*getVectorScale()
        part.rotation = (RandomUtils.randomSpread(-10f, 10f) * PI / 180f).toFloat()
        part.worldZ = projection.getDepthScale(getVectorScale()*1250)
        part.scale = 1.5f
        addPumpkin(part)
    }

    private fun addPumpkin(part: PumpkinActor) {
        container.addChild(part)
        parts.add(part)
    }

    private fun createPart(): PumpkinActor {
        val result = PumpkinActor(this.landscapeView)
        result.isZOrderUpdateEnabled = true
        return result
    }

    private fun disposeParts() {
        val n = parts.size
        for (i in 0 until n) {
            val part = parts.get(i)
            part.dispose()
        }
        // Emptying the list after disposal lets a later addHalloweenParts start fresh.
        parts.clear()
    }

    private fun updateVisibility() {
        val context = this.landscape.context
        val moment = context.momentEvent
        val isAvailable = moment.isHoliday(1) && context.isValidated
        // E.g. active true and still holiday 1 and validated keeps the existing pumpkins
        // untouched.
        if (active == isAvailable) return
        active = isAvailable
        if (isAvailable) addHalloweenParts() else disposeParts()
    }

    override fun doDetach() {
        if (active) {
            active = false
            disposeParts()
        }
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged || delta.dayChanged) updateVisibility()
    }

    override fun doInit() {
        updateVisibility()
    }

}
