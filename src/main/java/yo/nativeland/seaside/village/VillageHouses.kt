/*
 * Holds the settings for eight houses and adds one VillageHouse per entry, pairing index i with
 * the sprite house{i+1}_mc.
 */
package yo.nativeland.seaside.village

import yo.lib.mp.gl.landscape.core.LandscapePart

class VillageHouses : LandscapePart() {
    companion object {
        /**
         * Each entry gives the wake time, then the sleep time, in hours. Sleep values under 2 fall
         * after midnight, and only one entry has type "tower".
         */
        private val houses = arrayOf(
            VillageInfo("Müller", 7f, 22f, true),
            VillageInfo("Virtanen", 9f, 0f),
            VillageInfo("Jones", 9f, 0f),
            VillageInfo("Simths", 8f, 0.5f, true),
            VillageInfo("Tower", 7f, 1.5f, false, "tower"),
            VillageInfo("Ivanovs", 10f, 1.25f, true),
            VillageInfo("Martin", 7.5f, 23.25f),
            VillageInfo("Novák", 9f, 0f)
        )
    }

    private fun addHouse(index: Int) {
        add(VillageHouse("house${index + 1}_mc", houses[index]))
    }

    init {
        addHouse(0)
        addHouse(1)
        addHouse(2)
        addHouse(3)
        addHouse(4)
        addHouse(5)
        addHouse(6)
        addHouse(7)
    }
}
