/*
 * Populates the station street with passers-by. createMan builds a person of the requested type,
 * or a pending special one when asked for -1. It then gives gentlemen and women weighted random
 * carried items before initializing them. pickDestination sends a person either to a seat on a
 * random bench or to a location in a random wait area. baseCount is set to 20 when the spawner is
 * made.
 */
package yo.nativeland.station

import kotlin.random.Random
import rs.core.random.RandomUtils
import rs.core.random.WeightedRandom
import yo.nativeland.shared.town.bench.BenchSitter
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.Gentleman
import yo.nativeland.shared.town.man.WinterCharacterAppearance
import yo.nativeland.shared.town.man.ManGenerator
import yo.nativeland.shared.town.man.WomanAppearance
import yo.nativeland.shared.town.man.WomanCreature
import yo.nativeland.shared.town.street.StreetLocation
import yo.nativeland.shared.town.street.StreetPopulator

class StreetPeopleSpawner(streetLife: StationStreet) : StreetPopulator(streetLife) {

    init {
        baseCount = 20
    }

    override fun createMan(i: Int): BaseMan {
        var type = i
        val pleasantWeather = isPleasantWeather()
        var man: BaseMan? = null
        // -1: reuse a pending man, otherwise pick a type by the weather
        if (type == -1) {
            man = randomSpecialMan()
            if (man == null) {
                // Falls back to type 1 in pleasant weather and type 3 otherwise, when no special
                // man is waiting.
                type = if (pleasantWeather) 1 else 3
            }
        }
        if (man == null) {
            man = manFactory.create(type)
        }
        if (man is Gentleman) {
            // The cast throws ClassCastException if a Gentleman's body is not a
            // WinterCharacterAppearance.
            val body = man.bodyAccess as WinterCharacterAppearance
            // The weights 0.4, 0.2, 0.2 and 0.2 sum to 1, so two in five gentlemen carry nothing.
            val noThing = 0.4f to 0
            val diplomat = 0.2f to WinterCharacterAppearance.diplomatItem
            val portfel = 0.2f to WinterCharacterAppearance.portfelItem
            val violin = 0.2f to WinterCharacterAppearance.violinItem
            body.colorChooser = WeightedRandom(*arrayOf(noThing, diplomat, portfel, violin))
        } else if (man is WomanCreature) {
            val body = man.bodyAccess as WomanAppearance
            // Three equal weights, so nothing, a hand bag and a big bag are equally likely when
            // drawn by weight.
            val noThing = 0.2f to 0
            val hand = 0.2f to WomanAppearance.handBagType
            val big = 0.2f to WomanAppearance.bigBagType
            body.bagWeights = WeightedRandom(*arrayOf(noThing, hand, big))
        }
        man.initialize()
        return man
    }

    override fun pickDestination(man: BaseMan, previous: StreetLocation?, avoidPrevious: Boolean): StreetLocation {
        // Type 6 men try a bench 60% of the time; everyone else goes straight to a wait area.
        if (ManGenerator.isOfType(man, 6) && Random.nextDouble() < 0.6) {
            val benches = streetLife.seatBenches
            val bench = benches[RandomUtils.randomIntIn(0, benches.size - 1)]
            // Skips the bench the man is already seated at, so he moves to a different seat or a
            // wait area.
            if (previous !is BenchSitter || previous.seat.bench != bench) {
                val sitter = bench.createBenchSitter(man)
                // A null sitter falls through to the wait-area choice below.
                if (sitter != null) {
                    return sitter
                }
            }
        }
        val areas = streetLife.waitAreas
        val area = areas[RandomUtils.randomIntIn(0, areas.size - 1)]
        return area.createLocation()
    }
}
