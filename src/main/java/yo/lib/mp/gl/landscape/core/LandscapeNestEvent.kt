package yo.lib.mp.gl.landscape.core

import rs.core.event.Event

/**
 * What a landscape asks of the screen that shows it, by type (e.g. "openAlarmClock").
 */
class LandscapeNestEvent(type: String) : Event(type)
