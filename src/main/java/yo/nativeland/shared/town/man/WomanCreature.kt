/*
 * Sets up a woman figure with a reusable "woman" armature and a WomanAppearance body. It also
 * gives her eleven reaction sound names and an optional random scale boost before the base sizing.
 */
package yo.nativeland.shared.town.man

import kotlin.random.Random
import rs.core.util.StringUtil
import yo.nativeland.shared.town.creature.StreetCreatureContext

class WomanCreature(creatureContext: StreetCreatureContext) : BaseMan(creatureContext) {
    init {
        val factory = creatureContext.armatureFactoryCollection.getFactory("woman")
        factory.reusable = true
        attachBody(WomanAppearance(this, factory))
        // Using i + 1 numbers the sounds from 1 to 11 through StringUtil.formatIndex.
        sounds = Array(11) { i -> "woman_react-${StringUtil.formatIndex(i + 1)}" }
        pinned = true
    }

    override fun setupSize() {
        if (randomizeScale) {
            // Multiplies customScale by a factor in the range [1, 1.1).
            customScale = customScale * (1f + Random.nextFloat() * 0.1f)
        }
        super.setupSize()
    }
}
