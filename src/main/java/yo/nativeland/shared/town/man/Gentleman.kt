package yo.nativeland.shared.town.man

import yo.nativeland.shared.town.creature.StreetCreatureContext

/**
 * A man in the "gentleman" armature, dressed by WinterCharacterAppearance according to his state.
 */
open class Gentleman(creatureContext: StreetCreatureContext) : BaseMan(creatureContext) {
    /**
     * The look the man is dressed in: 0 picks clothes for the weather, the STATE_ constants give a
     * set look or a costume.
     */
    var state = 0

    init {
        val factory = creatureContext.armatureFactoryCollection.getFactory("gentleman")
        attachBody(WinterCharacterAppearance(this, factory))
    }

    companion object {
        const val STATE_SHIRT = 1
        const val STATE_BAG = 2
        const val STATE_JACKET = 3
        const val STATE_SWEATER = 4
        const val STATE_COAT = 5

        /**
         * A dark uniform with a peaked cap, as a train driver wears.
         */
        const val STATE_DEFAULT = 6

        /**
         * A bear on a motorbike.
         */
        const val STATE_BEAR = 7
        const val STATE_MOROZ = 8
        const val STATE_CLAUS = 9
    }
}
