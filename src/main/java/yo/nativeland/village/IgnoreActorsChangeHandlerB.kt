/*
 * Same forwarding as the unsuffixed handler: the Boolean passes through setIgnoreActors into
 * onActorsFrozenChange.
 */
package yo.nativeland.village

class IgnoreActorsChangeHandlerB(private val village: VillageArena) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        this.setIgnoreActors(p1)
    }

    fun setIgnoreActors(value: Boolean) {
        this.village.onActorsFrozenChange(value)
    }
}
