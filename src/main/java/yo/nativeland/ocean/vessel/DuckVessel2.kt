/*
 * A vessel that plays the "yolib/duck-08" sound on touch and, once started, runs the phase 5
 * animation of VesselActor.
 */
package yo.nativeland.ocean.vessel

import yo.nativeland.ocean.OceanLifePart
import yo.nativeland.ocean.vessel.VesselActor.VesselCompanion.VesselInfo

class DuckVessel2(life: OceanLifePart, symbolName: String, info: VesselInfo) : VesselActor(life, symbolName, info) {

  init {
    phase = 5
    soundName = "yolib/duck-08"
  }
}
