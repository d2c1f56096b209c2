package yo.lib.mp.gl.landscape.context.thunder

import rs.core.event.Event

/**
 * What the thunder model fires for one bolt: "boltStart", "boltFlashStart", "boltFlashEnd" or
 * "boltFinish".
 */
class ThunderboltEvent(type: String, val bolt: Thunderbolt) : Event(type)

