/*
 * Sets up a boy figure with a reusable "boy" armature and a fixed sizeOverride of 16. It sizes the
 * figure from speed both before and after the base sizing.
 */
package yo.nativeland.shared.town.man

import rs.core.system.DeviceInfo
import yo.nativeland.shared.town.creature.StreetCreatureContext

class BoyCreature(creatureContext: StreetCreatureContext) : BaseMan(creatureContext) {
    init {
        val factory = creatureContext.armatureFactoryCollection.getFactory("boy")
        factory.reusable = true
        attachBody(ManAppearance(this, factory))
        sizeOverride = 16f
    }

    override fun setupSize() {
        // Both scales are inversely proportional to speed. For example, a speed of 2 gives a
        // scaleFactor of 7.8 and a depthScale of 20.
        scaleFactor = 15.6f / speed
        depthScale = 40f / speed
        customScale = customScale * ManScale.instance.computeHeightScale(sizeOverride)

        super.setupSize()

        setDimensions(DeviceInfo.getDensity() * 10, DeviceInfo.getDensity() * 15 * customScale)
    }

}
