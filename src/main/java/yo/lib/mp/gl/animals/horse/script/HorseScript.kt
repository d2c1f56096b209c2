package yo.lib.mp.gl.animals.horse.script

import rs.lib.mp.gl.actor.Actor2dScript
import yo.lib.mp.gl.animals.horse.HorseActor

/**
 * Base for horse scripts; actor must be a Horse or the cast fails.
 */
abstract class HorseScript(horse: HorseActor) : Actor2dScript(horse) {
    val horse: HorseActor
        get() = actor as HorseActor
}
