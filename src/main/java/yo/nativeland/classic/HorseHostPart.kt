/*
 * Horse part with its own horse scale of 1.5 and, on each start, two fixed walking areas at y 625:
 * an enabled one from 0 to 320, and a disabled, reversed one from 468 to 960. ClassicLandscape
 * reads areas[0] in takeShot and onTrackEvent, so those calls rely on doStart having run.
 */
package yo.nativeland.classic

import yo.lib.mp.gl.landscape.parts.horse.HorseState
import yo.lib.mp.gl.landscape.parts.horse.WalkingHorsesPart

class HorseHostPart(name: String) : WalkingHorsesPart(name) {
    init {
        horseScale = 1.5f
    }

    override fun doStart() {
        super.doStart()
        val states = ArrayList<HorseState>()
        run {
            val state = HorseState()
            state.enabled = true
            state.reversed = false
            state.leftBorder = 0f
            state.rightBorder = 320f
            state.y = 625f
            states.add(state)
        }
        run {
            val state = HorseState()
            state.enabled = false
            state.reversed = true
            state.leftBorder = 468f
            state.rightBorder = 960f
            state.y = 625f
            states.add(state)
        }
        // Replaces the whole area list on every start, so areas[0] is always the enabled left
        // area.
        this.areas = states
    }

    companion object
}
