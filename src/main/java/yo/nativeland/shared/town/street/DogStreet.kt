/*
 * Spawns a person walking a dog, only between hours 7 and 24. The person comes from the men
 * controller's factory and gets an entrance slot for forward spawns or an exit slot otherwise. The
 * dog copies the person's depth, direction and size. Its scale depends on whether the person is a
 * woman or a gentleman. It is placed a depth-scaled distance ahead of or behind the person. Both
 * then run StreetCreatureWalker on the same street and side, and both are disposed on exit.
 */
package yo.nativeland.shared.town.street

import kotlin.random.Random
import rs.core.DirectionUtil
import rs.core.FloatRange
import rs.core.random.RandomUtils
import yo.nativeland.shared.town.creature.StreetCreatureWalker
import yo.nativeland.shared.town.dog.Dog
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.Gentleman
import yo.nativeland.shared.town.man.ManFactory
import yo.nativeland.shared.town.man.WomanCreature

class DogStreet(streetLife: StreetLife) : AbstractStreetActivity(streetLife) {
    init {
        intervalRange = dogRange
    }

    override fun canSpawn(): Boolean {
        val landscapeContext = this.streetLife.landscapeContext
        val hour = landscapeContext.time.getHoursOfDay()
        // Both bounds are strict, so hour 7.0 itself still blocks spawning.
        return hour > 7f && hour < 24f
    }

    override fun getSpawnCount(): Int {
        val r = Random.nextDouble()
        // r below 0.1 gives one walker, and below 0.0001 two.
        var v = if (r < 0.1) 1 else 0
        if (r < 0.0001) v++
        return v
    }

    override fun doSpawn(forward: Boolean) {
        val menController = this.streetLife.menController
        val man: BaseMan = menController.manFactory.create(1)
        man.apply {
            flipped = true
            initialize()
        }

        val street = menController.randomStreet()
        val slot = if (forward) menController.randomiseStreetEntrance(street) else menController.randomiseExit(street)
        man.slot = slot

        val dog = ManFactory.create(streetLife.creatureContext, "dog") as Dog

        dog.refreshColor()
        dog.body.selectArmature("Profile")

        val scale = streetLife.scale
        val dogSpeedFactor = 0.35f
        dog.speed = scale * dogSpeedFactor
        // With street scale 1 the speed is 0.35, so scaleFactor is 20 / 0.35, about 57.1.
        dog.scaleFactor = 20f / dog.speed

        var gentleman = false

        // Half of the women get a smaller dog. Half of the gentlemen get a larger one, and that
        // choice also keeps the dog in front.
        if (man is WomanCreature) {
            if (Random.nextDouble() < 0.5) {
                dog.scale = 0.71428573f
            }
        } else if (man is Gentleman && Random.nextDouble() < 0.5) {
            dog.scale = 1.4285715f
            gentleman = true
        }

        // Distance to the man shrinks with the depth of the slot
        val depthFactor = streetLife.view.projector.getScaleAtDepth(slot.z)
        var dogLength = RandomUtils.interpolate(10f, 50f) * depthFactor

        if (!gentleman) {
            // With 10% chance the dog walks behind, but only when its length exceeds 20 times the
            // scale, e.g. 30 with scale 1 can flip to -30.
            if (Random.nextDouble() < 0.1 && dogLength > 20 * scale) {
                dogLength = -dogLength
            }
        }

        // A positive length puts the dog ahead in the walking direction and a negative one behind.
        dog.worldX = man.worldX + DirectionUtil.toSign(man.direction) * dogLength
        dog.worldZ = man.worldZ
        dog.direction = man.direction

        dog.size = man.size

        streetLife.addActor(dog)
        // Shifts both actors back so a leading dog enters from the slot, e.g. length 30, width 20
        // and a positive sign move each back by 40.
        if (forward && dogLength > 0) {
            var offset = dogLength + dog.width / 2
            offset *= DirectionUtil.toSign(man.direction)
            man.worldX -= offset
            dog.worldX -= offset
        }

        // Both walkers get the same side so that owner and dog keep to one side of the street.
        val dogSide = if (man.direction == 2) 2 else 1
        man.toDisposeOnExit = true
        val manScript = StreetCreatureWalker(man, street)
        manScript.setSide(dogSide)
        man.runScript(manScript)

        val dogScript = StreetCreatureWalker(dog, street)
        dogScript.setSide(dogSide)
        dog.toDisposeOnExit = true
        dog.runScript(dogScript)
    }

    companion object {
        private val dogRange = FloatRange(5000f, 240000f)
    }
}
