/*
 * Base for horse scripts on top of CattleBase with the "horse" key: it picks blend durations
 * between specific horse animations, falls back to the parent's durations for all other pairs, and
 * gives subclasses the animal as a Horse.
 */
package yo.nativeland.village.horse

import yo.nativeland.village.cattle.CattleBase

abstract class HorseBase : CattleBase("horse") {
    companion object {}

    override fun getMixDuration(cur: String, next: String): Float {
        // The first matching rule wins: walk/default to walk/turn gets 0.2 before the general
        // walk/turn rule of 0.35, and any pair touching head_pinching_grass gets 0.8.
        return when {
            cur == "walk/default" && next == "walk/turn" -> 0.2f
            cur == "walk/default" && next == "walk/end" -> 0.1f
            (cur == Horse.getIdleNames()[2] || next == Horse.getIdleNames()[2]) -> .8f
            cur == "walk/default" && next.startsWith("tracks/") -> 0.25f
            cur == "run/default" && next == "run/turn" -> 0.5f
            cur == "run/default" && next == "run/end" -> 0.25f
            cur == "run/end" && next == Horse.getIdleNames()[0] -> 0.4f
            next == Horse.getIdleNames()[0] -> 0.2f
            next == Horse.getIdleNames()[3] -> 0.2f
            next == "walk/turn" -> 0.35f
            else -> super.getMixDuration(cur, next)
        }
    }

    /**
     * The cast throws ClassCastException when the animal is not a Horse.
     */
    protected fun getHorse(): Horse = animal as Horse
}
