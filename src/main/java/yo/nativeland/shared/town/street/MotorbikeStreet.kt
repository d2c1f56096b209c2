/*
 * Spawns motorbikes at random intervals in the daytime outside winter, picking the kind by weight
 * and dressing a driver and an optional passenger for it. canSpawn gates spawning, and
 * getSpawnCount decides whether one bike appears this round. doSpawn picks the kind from
 * choiceWeights, builds the bike through createBike, places it and starts it. Each builder creates
 * the bike and sets its speed. It then creates non-interactive riders at the bike's depth,
 * initialises them and attaches them with setDriver and setPassenger.
 */
package yo.nativeland.shared.town.street

import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.lib.mp.dragonBones.Armature
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.Gentleman
import yo.nativeland.shared.town.man.ManFactory
import yo.nativeland.shared.town.man.TownManCharacter
import yo.nativeland.shared.town.man.WinterCharacterAppearance
import yo.nativeland.shared.town.motorbike.HarleyMotorbike
import yo.nativeland.shared.town.motorbike.Motorbike
import yo.nativeland.shared.town.motorbike.VespaMotorbike
import kotlin.random.Random

/**
 * Spawns Vespa and Harley motorbikes on the street.
 */
class MotorbikeStreet(streetLife: StreetLife) : AbstractStreetActivity(streetLife) {

    /**
     * Sized by nextTypeIndex, which the companion init has already raised to 2, so the array holds
     * one weight per kind.
     */
    var choiceWeights: FloatArray = FloatArray(nextTypeIndex)

    init {
        intervalRange = DELAY_RANGE

        // These weights feed RandomUtils.weightedIndex in doSpawn.
        choiceWeights[VESPA_INDEX] = 0.9f
        choiceWeights[HARLEY_INDEX] = 0.1f
    }

    override fun canSpawn(): Boolean {
        val hour = streetLife.landscapeContext.time.getHoursOfDay()
        val season = streetLife.landscapeContext.momentEvent.getSeasonId()
        // Spawning needs an hour strictly between 7 and 24 and a season id other than winter.
        return hour > 7 && hour < 24 && season !== "winter"
    }

    override fun getSpawnCount(): Int {
        // Gives a one-in-ten chance of a single bike per call, and otherwise none.
        return if (Random.nextFloat() < 0.1) 1 else 0
    }

    override fun doSpawn(initial: Boolean) {
        val type = RandomUtils.weightedIndex(choiceWeights)
        val bike = createBike(type)
        bike.randomiseLocation(initial)
        bike.start()
    }

    fun createBike(type: Int): Motorbike {
        // Any index other than HARLEY_INDEX builds a Vespa.
        return if (type == HARLEY_INDEX) {
            createHarley()
        } else {
            createVespa()
        }
    }

    private fun createHarley(): Motorbike {
        val bike = HarleyMotorbike(streetLife)
        bike.initTargetSpeed()
        bike.vx = bike.getSpeed()

        val man = ManFactory.create(streetLife.creatureContext, "gentleman") as BaseMan
        val windcoat = man.bodyAccess as WinterCharacterAppearance
        man.isInteractive = false
        man.bellEnabled = false
        man.projector = null
        man.worldZ = bike.worldZ
        (man as Gentleman).state = Gentleman.STATE_BEAR
        // initialize() runs after all appearance fields are set and before the Sit armature is
        // used.
        man.initialize()

        val driverArmature = man.bodyAccess.getArmature("Sit")
        driverArmature.animation.playAnimation("harley_driver")
        driverArmature.getBone("ShoulderRight").setVisible(false)
        driverArmature.getBone("ForearmRight").setVisible(false)
        driverArmature.getBone("ThighRight").setVisible(false)
        driverArmature.getBone("LegRight").setVisible(false)

        bike.setDriver(man)

        val temp = streetLife.landscapeContext.weather.temperature.value

        // A Harley passenger appears only when the temperature value exceeds 18, and then with a
        // 25% chance.
        if (Random.nextFloat() < 0.25 && temp > 18) {
            val woman = ManFactory.create(streetLife.creatureContext, "woman") as BaseMan
            val clothes2 = woman.bodyAccess as TownManCharacter
            woman.isInteractive = false
            woman.bellEnabled = false
            woman.projector = null
            woman.worldZ = bike.worldZ
            // When the driver's shade is 0x555555, the passenger copies it seven times in ten.
            if (windcoat.shadeColor == 0x555555 && Random.nextFloat() < 0.7) {
                clothes2.shadeColor = 0x555555
            }
            woman.initialize()
            val armature = woman.bodyAccess.getArmature("Sit")
            armature.animation.playAnimation("harley_passenger")

            bike.setPassenger(woman)
        }
        return bike
    }

    private fun createVespa(): Motorbike {
        val bike = VespaMotorbike(streetLife)
        bike.initTargetSpeed()
        bike.vx = bike.getSpeed()

        val man = ManFactory.create(streetLife.creatureContext, "gentleman") as BaseMan
        val windcoat = man.bodyAccess as WinterCharacterAppearance
        man.isInteractive = false
        man.bellEnabled = false
        man.projector = null
        man.worldZ = bike.worldZ

        // Half of Vespa drivers sit down and get helmet options. They get a visor half the time,
        // and otherwise glass half the time, so glass comes to 25%. In 70% of cases the helmet
        // takes the bike's colour.
        if (Random.nextFloat() < 0.5) {
            windcoat.sitDown()
            windcoat.hasVisor = (Random.nextFloat() < 0.5)
            if (!windcoat.hasVisor) {
                windcoat.hasGlass = (Random.nextFloat() < 0.5)
            }
            if (Random.nextFloat() < 0.7) {
                windcoat.helmetColor = bike.color
            }
        }
        man.initialize()

        val driverArmature = man.bodyAccess.getArmature("Sit")
        driverArmature.animation.playAnimation("vespa_driver")
        driverArmature.getBone("ShoulderRight").setVisible(false)
        driverArmature.getBone("ForearmRight").setVisible(false)

        bike.setDriver(man)

        if (Random.nextFloat() < 0.5) {
            val woman = ManFactory.create(streetLife.creatureContext, "woman") as BaseMan
            val clothes = woman.bodyAccess as TownManCharacter
            woman.isInteractive = false
            woman.bellEnabled = false
            woman.projector = null
            woman.worldZ = bike.worldZ
            if (windcoat.shadeColor == 0x555555 && Random.nextFloat() < 0.7) {
                clothes.shadeColor = 0x555555
            }
            // The passenger is more likely to get the same treatment when the driver is seated, at
            // 0.8 against 0.5. Overall that gives 0.5·0.8 + 0.5·0.5 = 0.65 of Vespa passengers.
            val passenger = if (windcoat.isSeated()) 0.8f else 0.5f
            if (Random.nextFloat() < passenger) {
                clothes.sitDown()
                clothes.hasVisor = (Random.nextFloat() < 0.5)
                if (!clothes.hasVisor) {
                    clothes.hasGlass = (Random.nextFloat() < 0.5)
                }
                if (Random.nextFloat() < 0.7) {
                    clothes.helmetColor = bike.color
                }
            }
            woman.initialize()

            val armature = woman.bodyAccess.getArmature("Sit")
            armature.animation.playAnimation("vespa_passenger")

            bike.setPassenger(woman)
        }
        return bike
    }

    companion object {
        val VESPA_INDEX: Int
        val HARLEY_INDEX: Int

        /**
         * Used as intervalRange in init, from 5000 to 120000.
         */
        private val DELAY_RANGE = FloatRange(5000.toFloat(), 120000.toFloat())
        /**
         * Must stay declared before the init block so that it is 0 when the indices are assigned.
         */
        private var nextTypeIndex = 0

        // Reserves two consecutive type indices, one per bike kind
        init {
            // VESPA_INDEX becomes 0 and HARLEY_INDEX becomes 1, leaving nextTypeIndex at 2.
            VESPA_INDEX = nextTypeIndex
            nextTypeIndex += 2
            HARLEY_INDEX = VESPA_INDEX + 1
        }
    }
}
