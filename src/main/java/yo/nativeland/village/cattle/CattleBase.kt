package yo.nativeland.village.cattle

import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.nativeland.village.animal.AnimalWalker
import yo.nativeland.village.commands.MoveActorCommand

abstract class CattleBase(id: String) : AnimalWalker(id) {
  /**
   * Cast on every access; fails if the actor isn't a Cattle.
   */
  protected val cattle: Cattle
    get() = actor as Cattle

  /** Whether the animal's own script is walking it (a move command is running). */
  protected val isMoving: Boolean
    get() = (cattle.script as? ArenaScript)?.commandQueue?.current is MoveActorCommand

}
