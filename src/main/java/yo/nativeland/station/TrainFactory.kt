/*
 * Builds randomized trains for a station scene: plain goods trains, four specialised goods
 * variants, and a short passenger train that may end in a post van. Each builder creates a train
 * on the landscape view, attaches a steam or diesel head, then appends vans or carriages built
 * from named templates in the sprite tree. createRandomTrain picks one goods variant through a
 * chain of chances. Every engineer and passenger comes from one PassengerFactory, which all trains
 * made by this factory share.
 */
package yo.nativeland.station

import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.random.RandomUtils
import rs.lib.mp.dragonBones.ArmatureFactoryCache
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.nativeland.shared.town.man.ManGenerator
import yo.nativeland.shared.town.street.TimeOfDayFactor
import yo.nativeland.shared.town.train.Carriage
import yo.nativeland.shared.town.train.DieselLocomotive
import yo.nativeland.shared.town.train.PassengerCarriage
import yo.nativeland.shared.town.train.PassengerFactory
import yo.nativeland.shared.town.train.PassengerTrain
import yo.nativeland.shared.town.train.SoundedTrain
import yo.nativeland.shared.town.train.Train
import yo.nativeland.shared.town.train.TrainPart

class TrainFactory(
    landscapeView: LandscapeView,
    spriteTree: SpriteTree,
    armatureFactoryCollection: ArmatureFactoryCache,
    manFactory: ManGenerator,
    menDensityController: TimeOfDayFactor
) {
    private val landscapeView = landscapeView
    private val spriteTree = spriteTree
    private val armatureFactories = armatureFactoryCollection
    /**
     * Built once per factory from the man generator and the time-of-day factor, so all trains
     * share the same source of engineers and passengers.
     */
    private val passengerSource = PassengerFactory(manFactory, menDensityController)

    /**
     * Every goods van, whatever its cargo, starts from the "GoodsVan" template; the caller sets
     * its kind, material or cargo and then calls updateVisuals.
     */
    private fun createGoodsVan(train: Train): Carriage {
        val found = spriteTree.findDisplayObject("GoodsVan")
        val container = found as DisplayObjectContainer
        return Carriage(train, spriteTree, landscapeView, container)
    }

    private fun createSemiCarriage(train: PassengerTrain): PassengerCarriage {
        val found = spriteTree.findDisplayObject("SemiCarriage")
        val container = found as DisplayObjectContainer
        return PassengerCarriage(train, spriteTree, landscapeView, container, passengerSource)
    }

    private fun createDieselHead(train: Train): DieselLocomotive {
        val engineer = passengerSource.createEngineer()
        val headLight = spriteTree.findDisplayObject("TrainHeadLight") as DisplayObject
        val view = landscapeView
        val found = spriteTree.findDisplayObject("DieselLocomotive")
        val container = found as DisplayObjectContainer
        return DieselLocomotive(train, view, container, engineer, headLight)
    }

    /**
     * Maps a type string to a locomotive builder; both heads count as SoundedTrain, and any string
     * other than "steamer" or "diesel" throws IllegalArgumentException.
     */
    private fun createLocomotive(train: Train, type: String): SoundedTrain {
        return when (type) {
            "steamer" -> createSteamerHead(train)
            "diesel" -> createDieselHead(train)
            else -> throw IllegalArgumentException("Unexpected type, type=" + type)
        }
    }

    private fun createContainerTrain(): Train {
        val train = Train(landscapeView, "goods")
        train.attachLocomotive(createDieselHead(train))
        // Each 40% roll adds a group and the 10% roll adds two, so the group count ranges from 1
        // to 5.
        var groupCount = 1
        if (Random.nextDouble() < 0.4) {
            groupCount += 1
        }
        if (Random.nextDouble() < 0.4) {
            groupCount += 1
        }
        if (Random.nextDouble() < 0.1) {
            groupCount += 2
        }
        for (group in 0..groupCount - 1) {
            // The first group allows up to 5 vans and later groups 3; a 10% roll adds 1 or 2 more,
            // since 1 + [0,2) truncates to 1 or 2.
            var maxVans = if (group == 0) 5 else 3
            if (Random.nextDouble() < 0.1) {
                maxVans += (1 + Random.nextDouble() * 2).toInt()
            }
            // One cargo load is built per group and shared by every van in it, so a group looks
            // uniform.
            val cargo = Carriage.CargoLoad()
            cargo.setType("container")
            cargo.build()
            // Truncation toward zero sets the size: a random value of 0.5 with maxVans 5 gives 1 +
            // 2.5 = 3.5, so 3 vans. A negative enough value gives 0 or fewer, and the empty range
            // leaves the group with no vans.
            val vanCount = (1 + RandomUtils.nextGaussian() * maxVans).toInt()
            for (vanIndex in 0..vanCount - 1) {
                val van = createGoodsVan(train)
                van.loadCargo(cargo)
                van.updateVisuals()
                train.addVan(van)
            }
        }
        return train
    }

    private fun createBulkTrain(): Train {
        val train = Train(landscapeView, "goods")
        train.attachLocomotive(createSteamerHead(train))
        var groupCount = 1
        if (Random.nextDouble() < 0.4) {
            groupCount += 1
        }
        if (Random.nextDouble() < 0.4) {
            groupCount += 1
        }
        // Each group draws its own material from this list, so different groups can carry
        // different loads.
        val materials = mutableListOf<String?>("empty", "coal", "sand")
        for (group in 0..groupCount - 1) {
            val material = RandomUtils.takeRandomString(materials)
            // Throws IllegalStateException if no material is drawn, and lets the nullable value be
            // assigned as a non-null String.
            check(material != null)
            val baseVans = if (group == 0) 5 else 2
            var maxVans = baseVans
            if (Random.nextDouble() < 0.1) {
                maxVans += (1 + Random.nextDouble() * 2).toInt()
            }
            val vanCount = (1 + RandomUtils.nextGaussian() * maxVans).toInt()
            for (vanIndex in 0..vanCount - 1) {
                val van = createGoodsVan(train)
                van.kind = "openContainer"
                van.material = material
                van.updateVisuals()
                train.addVan(van)
            }
        }
        return train
    }

    private fun createSteamerHead(train: Train): TrainPart {
        // The armature factory is marked reusable on every call before the "SteamerEngine"
        // armature is taken from it.
        val factory = armatureFactories.getFactory("train_collection_skeleton")
        factory.reusable = true
        val armature = factory.getArmature("SteamerEngine")
        val engineer = passengerSource.createEngineer()
        val headLight = spriteTree.findDisplayObject("TrainHeadLight") as DisplayObject
        val view = landscapeView
        val found = spriteTree.findDisplayObject("Steamer2")
        val container = found as DisplayObjectContainer
        return TrainPart(train, view, container, armature, engineer, headLight)
    }

    private fun createTankTrain(): Train {
        val train = Train(landscapeView, "goods")
        train.attachLocomotive(createDieselHead(train))
        var groupCount = 1
        if (Random.nextDouble() < 0.4) {
            groupCount += 1
        }
        if (Random.nextDouble() < 0.4) {
            groupCount += 1
        }
        for (group in 0..groupCount - 1) {
            var maxVans = 4
            val cargo = Carriage.CargoLoad()
            cargo.setType("tank")
            cargo.build()
            if (Random.nextDouble() < 0.1) {
                // A 10% roll raises the cap by randomIntIn(2, 5) on top of the base of 4 tank vans
                // per group.
                maxVans += RandomUtils.randomIntIn(2, 5)
            }
            val vanCount = (1 + RandomUtils.nextGaussian() * maxVans).toInt()
            for (vanIndex in 0..vanCount - 1) {
                val van = createGoodsVan(train)
                van.loadCargo(cargo)
                van.updateVisuals()
                train.addVan(van)
            }
        }
        return train
    }

    private fun createWoodTrain(): Train {
        val train = Train(landscapeView, "goods")
        train.attachLocomotive(createSteamerHead(train))
        // The upper bound of nextInt is exclusive, so wood trains always have between 3 and 8
        // vans, all in a single group.
        val vanCount = Random.nextInt(3, 8 + 1)
        for (vanIndex in 0..vanCount - 1) {
            val van = createGoodsVan(train)
            van.kind = "wood"
            van.updateVisuals()
            train.addVan(van)
        }
        return train
    }

    /**
     * Each check runs only if the ones before it failed, so the real shares are about 5% bulk,
     * 4.75% wood (0.95 × 0.05), 9.0% tank, 8.1% container and the remaining 73% plain goods.
     */
    fun createRandomTrain(): Train {
        if (Random.nextDouble() < 0.05) {
            return createBulkTrain()
        }
        if (Random.nextDouble() < 0.05) {
            return createWoodTrain()
        }
        if (Random.nextDouble() < 0.1) {
            return createTankTrain()
        }
        if (Random.nextDouble() < 0.1) {
            return createContainerTrain()
        }
        return createGoodsTrain()
    }

    fun createGoodsTrain(): Train {
        val train = Train(landscapeView, "goods")
        // The 90% roll almost always adds a second group, so plain goods trains usually have 2 to
        // 5 groups.
        var groupCount = 1
        if (Random.nextDouble() < 0.9) {
            groupCount += 1
        }
        if (Random.nextDouble() < 0.5) {
            groupCount += 1
        }
        if (Random.nextDouble() < 0.5) {
            groupCount += 1
        }
        if (Random.nextDouble() < 0.1) {
            groupCount += 1
        }
        // A steam locomotive is only possible when no container or tank vans are attached
        var roadLocomotive = true
        // Vans are collected first because the head type depends on their kinds; the head is then
        // attached before any van is added, the same order the other builders use.
        val list = mutableListOf<Carriage>()
        for (group in 0..groupCount - 1) {
            // Plain goods groups size their vans as 1 + random × 3, truncated; a group can end up
            // with no vans.
            val vanCount = (1 + RandomUtils.nextGaussian() * 3).toInt()
            val cargo = Carriage.CargoLoad()
            // No type is set, so the van kind comes from what build picks; kind is read only after
            // loadCargo for that reason.
            cargo.build()
            for (vanIndex in 0..vanCount - 1) {
                val van = createGoodsVan(train)
                van.loadCargo(cargo)
                van.updateVisuals()
                if (van.kind == "container" || van.kind == "tank") {
                    roadLocomotive = false
                }
                list.add(van)
            }
        }
        // With no container or tank vans, the head is a steamer 90% of the time; otherwise it is
        // always diesel.
        val type = if (roadLocomotive && Random.nextDouble() < 0.9) "steamer" else "diesel"
        train.attachLocomotive(createLocomotive(train, type))
        for (van in list) {
            train.addVan(van)
        }
        return train
    }

    fun createPostTrain(): Train {
        val train = PassengerTrain(landscapeView)
        if (CoreConfig.debug) {
            train.colorIndex = 0x517840
        }
        // Called after the colour index may have been changed in debug mode and before any parts
        // are attached.
        train.updateSpeedFactor()
        // The post van appears 30% of the time, and always in debug builds.
        var hasPost = Random.nextDouble() < 0.3
        if (CoreConfig.debug) {
            hasPost = true
        }
        train.attachLocomotive(createSteamerHead(train))
        val firstCarriage = createSemiCarriage(train)
        // The first carriage is blocked on the left, and the last passenger carriage is blocked on
        // the right. When the post van follows, the second carriage instead takes the right block,
        // which closes the passenger section.
        firstCarriage.leftBlocked = true
        firstCarriage.updateVisuals()
        train.addVan(firstCarriage)
        val secondCarriage = createSemiCarriage(train)
        secondCarriage.rightBlocked = hasPost
        secondCarriage.updateVisuals()
        train.addVan(secondCarriage)
        if (hasPost) {
            val cargo = Carriage.CargoLoad()
            cargo.setType("ntv")
            cargo.setSubtype("post")
            // The post van takes the train's colour index, so it matches the carriages in front of
            // it.
            cargo.setColor(train.colorIndex)
            cargo.build()
            val van = createGoodsVan(train)
            van.loadCargo(cargo)
            van.updateVisuals()
            train.addVan(van)
        } else {
            val lastCarriage = createSemiCarriage(train)
            lastCarriage.rightBlocked = true
            lastCarriage.updateVisuals()
            train.addVan(lastCarriage)
        }
        return train
    }
}
