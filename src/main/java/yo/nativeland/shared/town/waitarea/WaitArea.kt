/*
 * Tracks one stretch of street where men stand and wait, holding the men present and the spots
 * handed back by WaitSpot on detach, each list ordered by x. New spots go into the widest gap
 * between minX and endX left by those men and spots, with a margin on both sides, and get a depth
 * from RandomUtils.randomFloat(startX, maxGap). A listener attached in addMan drops a man when he
 * is disposed, and clear and disposeMen detach that listener.
 */
package yo.nativeland.shared.town.waitarea

import kotlin.math.max
import kotlin.random.Random
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.lib.mp.gl.actor.ActorEvent
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetLife

class WaitArea(
    val streetLife: StreetLife,
    private val street: RandomStreet,
    private val minX: Float,
    private val startX: Float,
    private val endX: Float,
    private val maxGap: Float
) {
    private val men = ArrayList<BaseMan>()
    private val locations = ArrayList<WaitSpot>()

    @JvmField
    var margin: Float = 4.5f

    /**
     * How many men stand in the area side by side: its width over the two margins of 13.65 (at the
     * depth scale) that pickSpotX keeps around each man.
     */
    val capacity: Int
        get() = ((endX - minX) / (checkNotNull(streetLife.view.projector).getScaleAtDepth(startX) * 13.65f * 2)).toInt()

    init {
        // When WaitAreaState.isWaiting() is true, a PinMarker spanning minX to endX is placed on
        // the projected street line for depth startX; its position and width are divided by
        // streetLife.scale.
        if (WaitAreaState.isWaiting()) {
            // debug
            val scale = checkNotNull(this.streetLife.view.projector)
            val y = scale.projectY(0f, this.startX)
            val marker = PinMarker("mark$minX")
            marker.setPositionX(this.minX / this.streetLife.scale)
            marker.setPositionY(y / this.streetLife.scale)
            marker.setPinWidth((this.endX - this.minX) / this.streetLife.scale)
            this.streetLife.add(marker)
        }
    }

    private val manListener: ObjectEventListener<ActorEvent> = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            this@WaitArea.removeMan(value.actor as BaseMan)
        }
    }

    fun addMan(man: BaseMan) {
        this.insertManSorted(man)
        man.onDisposed.addListener(this.manListener)
    }

    /**
     * Inserts after the last man with a smaller x, so for x values 1, 3, 5 a man at 3 goes to
     * index 1, ahead of the existing 3; the list stays ordered only if it was ordered before.
     */
    private fun insertManSorted(man: BaseMan) {
        var index = 0
        var i = 0
        for (it in men) {
            i++
            if (it.x < man.x) {
                index = i
            }
        }
        this.men.add(index, man)
    }

    fun clear() {
        for (man in this.men) {
            this.unlistenMan(man)
        }
        this.men.clear()
        this.locations.clear()
    }

    fun removeMan(man: BaseMan) {
        this.unlistenMan(man)
        this.men.remove(man)
    }

    private fun unlistenMan(man: BaseMan) {
        man.onDisposed.removeListener(this.manListener)
    }

    fun disposeMen() {
        for (man in this.men) {
            this.unlistenMan(man)
            man.dispose()
        }
        this.men.clear()
    }

    fun getStreet(): RandomStreet {
        return this.street
    }

    /**
     * Merges the men and spots by x and finds the widest gap, starting from minX and ending at
     * endX; on ties the earliest gap is kept. The result is a random point inside that gap, inset
     * at each end by 13.65 times the depth scale. At scale 1, with minX 0, endX 100, a man at 30
     * and a spot at 60, the gaps are 30, 30 and 40, so x falls between 73.65 and 86.35. A gap
     * narrower than both margins yields its start plus one margin.
     */
    private fun pickSpotX(): Float {
        // find range
        var rangeSpotX = this.minX
        var rangeLength = 0f
        val man = men.iterator()
        val location = locations.iterator()
        var lastX = this.minX
        var nextMan: BaseMan? = null
        var nextLocation: WaitSpot? = null
        // Caps the merge at 999 passes; beyond that, check throws IllegalStateException.
        var counter = 1000
        while (nextMan != null || nextLocation != null || man.hasNext() || location.hasNext()) {
            check(--counter != 0)
            if (nextMan == null && man.hasNext()) {
                nextMan = man.next()
            }
            if (nextLocation == null && location.hasNext()) {
                nextLocation = location.next()
            }
            val startX: Float
            if (nextMan != null) {
                if (nextLocation != null) {
                    // On equal x the spot is taken first and the man on the next pass.
                    if (nextMan.x < nextLocation.x) {
                        startX = nextMan.x
                        nextMan = null
                    } else {
                        startX = nextLocation.x
                        nextLocation = null
                    }
                } else {
                    startX = nextMan.x
                    nextMan = null
                }
            } else {
                startX = checkNotNull(nextLocation).x
                nextLocation = null
            }
            val range1 = startX - lastX
            if (range1 > rangeLength) {
                rangeLength = range1
                rangeSpotX = lastX
            }
            lastX = startX
        }
        val range1 = this.endX - lastX
        if (range1 > rangeLength) {
            rangeLength = range1
            rangeSpotX = lastX
        }
        // pick location
        val scale = checkNotNull(this.streetLife.view.projector).getScaleAtDepth(this.startX)
        val marginValue = scale * 13.65f
        val safeRange: Float = max(0f, (rangeLength - marginValue * 2))
        return rangeSpotX + marginValue + Random.nextFloat() * safeRange
    }

    /**
     * Returns the spot without adding it to locations; it enters that list only through
     * WaitSpot.onDetach.
     */
    fun createLocation(): WaitSpot {
        val location = WaitSpot(this)
        location.x = this.pickSpotX()
        location.z = RandomUtils.randomFloat(this.startX, this.maxGap)
        return location
    }

    fun createExitLocation(): WaitSpot {
        val location = WaitSpot(this)
        location.x = this.pickSpotX()
        location.z = RandomUtils.randomFloat(this.startX, this.maxGap)
        return location
    }

    fun removeLocation(location: WaitSpot) {
        this.locations.remove(location)
    }

    /**
     * Same ordered insertion as insertManSorted, keyed on x.
     */
    fun addLocation(newLocation: WaitSpot) {
        var locationIndex = 0
        var index = 0
        for (location in locations) {
            index++
            if (location.x < newLocation.x) {
                locationIndex = index
            }
        }
        this.locations.add(locationIndex, newLocation)
    }
}
