/*
 * Callback object that forwards a Boolean to the arena's actors-frozen handler, directly or
 * through setIgnoreActors.
 */
package yo.nativeland.village

class IgnoreActorsChangeHandler(private val village: VillageArena) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        this.setIgnoreActors(value)
    }

    fun setIgnoreActors(value: Boolean) {
        this.village.onActorsFrozenChange(value)
    }
}
