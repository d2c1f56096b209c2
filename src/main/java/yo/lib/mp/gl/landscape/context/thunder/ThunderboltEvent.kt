package yo.lib.mp.gl.landscape.context.thunder

import rs.core.event.Event

/**
 * What the thunder model fires for one bolt: "boltStart", "boltFlashStart", "boltFlashEnd" or
 * "boltFinish".
 */
class ThunderboltEvent(type: String, val bolt: Thunderbolt) : Event(type)

/**
 * The thunder model's bolt event under the name its listeners use.
 */
typealias ThunderEvent = ThunderboltEvent
