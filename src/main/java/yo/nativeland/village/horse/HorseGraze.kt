/*
 * Grazing behaviour for the horse. On entry it shows the animal and overrides its walk with a slow
 * "graze/walk" gait whose leg points scale with projected scale; on end the override is cleared.
 */
package yo.nativeland.village.horse

import yo.lib.mp.gl.landscape.arena.walk.WalkParams
import yo.lib.mp.gl.landscape.parts.skeleton.LegPair
import yo.nativeland.village.cattle.GrazingBehavior

class HorseGraze : GrazingBehavior("horse_graze") {
  override fun onEnterHook() {
    if (!animal.isShown) {
      animal.showActor()
    }
    val actor = animal
    val walkParams = WalkParams()
    walkParams.animName = "graze/walk"
    walkParams.speedScale = 0.2f
    // The leg points are base values times the projected scale, e.g. at 0.5 the start point is
    // 93.05.
    walkParams.startPoint = LegPair(animal.getProjectedScale() * 186.1f)
    walkParams.endPoint = LegPair(animal.getProjectedScale() * 224f, animal.getProjectedScale() * 193f)
    actor.setWalkOverride(walkParams)
  }

  override fun onAiEnd() {
      super.onAiEnd()
    animal.setWalkOverride(null)
  }
}
