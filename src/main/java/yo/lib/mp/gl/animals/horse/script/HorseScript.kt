package yo.lib.mp.gl.animals.horse.script

import rs.lib.mp.gl.actor.Actor2dScript
import yo.lib.mp.gl.animals.horse.Horse

/**
 * Base for horse scripts; actor must be a Horse or the cast fails.
 */
abstract class HorseScript(horse: Horse) : Actor2dScript(horse) {
    val horse: Horse
        get() = actor as Horse
}
