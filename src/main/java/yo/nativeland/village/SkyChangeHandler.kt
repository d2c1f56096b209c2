/*
 * Callback passing each received DeltaEvent to the arena's onSkyChange.
 */
package yo.nativeland.village

import rs.core.event.DeltaEvent

class SkyChangeHandler(private val village: VillageArena) : (DeltaEvent) -> Unit {
    override fun invoke(e: DeltaEvent) {
        this.village.onSkyChange(e)
    }
}
