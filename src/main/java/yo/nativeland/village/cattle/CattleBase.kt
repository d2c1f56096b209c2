package yo.nativeland.village.cattle

import yo.nativeland.village.animal.AnimalWalker

abstract class CattleBase(id: String) : AnimalWalker(id) {
  /**
   * Cast on every access; fails if the actor isn't a Cattle.
   */
  protected val cattle: Cattle
    get() = actor as Cattle

}
