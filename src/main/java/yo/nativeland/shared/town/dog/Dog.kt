/*
 * A street creature that builds a dog body from the "dog" armature factory, gets a unique name and
 * four bark sounds, sizes itself by screen density, barks on tap and advances its body animation
 * each tick.
 */
package yo.nativeland.shared.town.dog

import rs.core.system.DeviceInfo
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.parts.creature.Creature
import yo.nativeland.shared.town.creature.StreetCreature
import yo.nativeland.shared.town.creature.StreetCreatureContext

class Dog(creatureContext: StreetCreatureContext) : StreetCreature(creatureContext) {
    init {
        val armatureFactory = creatureContext.armatureFactoryCollection.getFactory("dog")
        // Uses the counter shared through Creature, then bumps it, so a value of 3 gives "dog-3"
        // and leaves 4.
        name = "dog-${Creature.instanceCount}"
        Creature.instanceCount++
        body = DogBody(this, armatureFactory)
        this.sounds = arrayOf(
            "dog-05",
            "dog-06",
            "dog-07",
            "dog-08"
        )
        this.volume = 1f
    }

    val body3: DogBody
        get() = (body as DogBody)

    fun refreshColor() {
        this.body3.chooseColor()
    }

    override fun doAdded() {
        super.doAdded()
        setDimensions(10f * DeviceInfo.density, 10f * DeviceInfo.density)
    }

    override fun doTap(e: TouchEvent) {
        playRandomSound()
    }

    override fun tick(deltaTime: Long) {
        if (isDisposed) return
        // A disabled body keeps its pose, but the base tick still runs.
        if (body.enabled) {
            body.advanceTime(deltaTime)
        }
        super.tick(deltaTime)
    }

    companion object {
    }
}
