/*
 * Callback that passes each DeltaEvent it receives to the arena's handleClick.
 */
package yo.nativeland.village

import rs.core.event.DeltaEvent

class LandscapeContextChangeHandler(private val village: VillageArena) : (DeltaEvent) -> Unit {
    override fun invoke(e: DeltaEvent) {
        this.village.handleClick(e)
    }
}
