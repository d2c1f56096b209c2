/*
 * Drives the dog's free roaming in the village. On an AI update the dog is hidden, and
 * chooseNextAction queues an offscreen walk to a level picked by what the dog carries or by rare
 * dig and chest rolls. On think steps, onThinkStep walks the dog to a bone drop point, a sausage
 * eating point, a bench target or the level edge. currentMovement keeps the edge target between
 * steps, and WalkStopper may split that walk with idle stops. The ids listed in resolveActivity
 * interrupt roaming.
 */
package yo.nativeland.village.dog

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.log
import rs.core.random.RandomUtils
import rs.core.time.TimeUtil
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.command.RunScriptCommand
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.BenchNames
import yo.nativeland.village.ElderVillager
import yo.nativeland.village.ExitArenaActivity
import yo.nativeland.village.animal.AnimalWalker
import yo.nativeland.village.animal.GoTargetAnimal
import yo.nativeland.village.animal.TargetScriptAnimal
import yo.nativeland.village.animal.WalkStopper
import yo.nativeland.village.interactions.FeedDogActivity
import yo.nativeland.village.map.VillageLevel.LevelId

/**
 * Selects a roam route like bone digging or treasure finding
 * and delegates roaming actions to the AI script.
 */
class DogRoam(dog: Dog? = null) : DogBase(), EventDispatcher.Listener {
    /**
     * This edge target is reused across think steps. It is cleared when it is reached without a
     * stop, on an AI update, or when a bench target is taken.
     */
    private var currentMovement: ArenaTarget? = null
    private val autoMover = WalkStopper(this)

    init {
        if (dog != null) {
            actor = dog
        }
        setAutoFinish(false)
    }

    /**
     * Requires grandpa's handItem to be a FeedDogActivity, since the cast throws otherwise. The
     * dog then walks to that activity's dog spot.
     */
    private fun playActivity(activity: String) {
        dog.goingActivity = activity
        val interaction = villageArena.grandpa.handItem
        val play = interaction as FeedDogActivity
        val spot = play.DogSpot()
        addCommand(RunScriptCommand(GoTargetAnimal(spot)))
    }

    protected override fun resolveActivity(activityId: String): ArenaResult {
        if (dog.hasActivity()) {
            // do not resolve scripted activities
            return ArenaResult.REJECT
        }
        // Only the listed ids are accepted; any other id returns PASS.
        when(activityId) {
            "play_dog_stick",
            "dog_eats_sausage",
            "dog_eats_sausage",
            -> {
                // interrupt current activity and play immediately
                interrupt()
                playActivity(activityId)
                return ArenaResult.ACCEPT
            }
        }
        return ArenaResult.PASS
    }

    private fun chooseNextAction() {
        // The chest roll happens only when the dig roll fails, so the chest trip comes up with 0.9
        // × 0.01 = 0.9% chance.
        val digNewSpot = 0.1f
        val chestChance = 0.01f

        // The bone and sausage branches do not return, so the ordinary walk queued at the end
        // follows their walk.
        if (dog.mouthType == Dog.MouthType.BONE) {
            // If the current level is not in roamSpots, all three levels stay candidates.
            val moveToLevel = RandomUtils.randomElement(roamSpots.toMutableList().apply { remove(dog.level) })
            addOffscreenWalking(moveToLevel)
        } else if (dog.mouthType == Dog.MouthType.SAUSAGE) {
            val moveToLevel = RandomUtils.randomElement(villageInfo.levels.map { it.baseId }.toMutableList().apply { remove(dog.level) })
            addOffscreenWalking(moveToLevel)
        } else {
            if (Random.nextFloat() < digNewSpot) {
                // With a known bone the dog goes to dig it up. Without one it walks to ABOVE_ROAD
                // and gets mouthType BONE when that walk ends.
                val spot = dog.bone
                if (spot != null) {
                    addOffscreenWalking(spot.levelId) {
                        runScript(DogDigTreasure(spot))
                    }
                    return
                }
                addOffscreenWalking(LevelId.ABOVE_ROAD) {
                    dog.mouthType = Dog.MouthType.BONE
                }
                return
            }
            if (Random.nextFloat() < chestChance) {
                addOffscreenWalking(LevelId.TREE, 2) {
                    val dig = DogDigTreasure(Dog.BoneData(-470f, LevelId.TREE))
                    dig.setTreasure("chest")
                    runScript(dig)
                }
                return
            }
        }

        val goToLevel = levelMap.levelId
        val dir = animal.direction
        val finalDir = if (Random.nextFloat() < 0.1f) AngleUtil.reverse(animal.direction) else dir
        addOffscreenWalking(goToLevel, finalDir) {
            goIdle()
        }
    }

    fun goIdle() {
        updateWalk()
    }

    fun scheduleFinish() {
        enqueueCallback {
            decideNextStep()
        }
    }

    private fun decideNextStep() {
        // Half the time the dog is only moved to a random position on the current level; otherwise
        // it is spawned back in view and walks on.
        if (Random.nextFloat() < 0.5f) {
            animal.level = levelMap.levelId
            animal.randomizePosition()
            return
        }

        spawnDog()
        goIdle()
    }

    private fun chooseAnimalTarget(): TargetScriptAnimal? {
        // Music takes precedence over the villagers' bench events.
        if (eventDispatcher.hasActiveEvent("music_play")) {
            return DogBenchMusic(this)
        }
        val list = ArrayList<DogHumanBench>()
        for(p in ElderVillager.entries) {
            val key = BenchNames.getBenchName(p)
            // Each villager gets a fresh threshold of 10 to 99 seconds against the time since the
            // last interaction, so one gap can pass for one villager and fail for another.
            if (eventDispatcher.hasActiveEvent(key) && TimeUtil.now() - dog.lastInteractionTime > Random.nextInt(10, 100) * 1000L) {
                list.add(DogHumanBench(p, this))
            }
        }
        if(list.isNotEmpty()) {
            return RandomUtils.requireRandomElement(list.toTypedArray())
        }
        return null
    }

    private fun chooseBenchTarget(): BaseVillageActivity? {
        // Bench targets are only considered on the BENCH level.
        if (levelId != LevelId.BENCH) return null
        return chooseAnimalTarget()
    }

    private fun createMovement(): ArenaTarget {
        // Past the edge the dog gets an exit target. Otherwise it gets an activity at levelEdge on
        // the current level whose script is DogIdleAction.
        if (isPastEdge()) {
            return ExitArenaActivity(animal)
        }
        val s = levelEdge
        val level = levelMap.levelId
        return object: BaseVillageActivity(s, level) {
            override fun createScript(): Script {
                return DogIdleAction(this@DogRoam)
            }
        }
    }

    private fun moveTowardBone(): Float {
        val m = dog.getViewportCorner()

        // Aims 40 units ahead along direction2 and stretches the range on that side (end for
        // direction 2, start otherwise) so the target can lie past it.
        val x = dog.worldX + AngleUtil.sign(direction2) * 40f
        if (direction2 == 2) {
            if (x - m.end > 0f) {
                m.set(m.start, x)
            }
        } else {
            if (m.start - x > 0f) {
                m.set(x, m.end)
            }
        }
        // When the aim point is already inside the range, the range is left as is and the result
        // can be any point in it.
        return RandomUtils.randomInRange(m)
    }

    protected override fun onAiUpdate() {
        // Hidden and with no cached edge target, the dog starts its next action with an offscreen
        // walk.
        animal.isVisible = false
        currentMovement = null
        chooseNextAction()
    }

    fun spawnDog() {
        if (animal.parent == null) villageArena.container.addChild(animal)
        animal.isVisible = true
        animal.direction = if (!random.nextBoolean()) 2 else 1
        animal.level = levelMap.levelId
        // Music or either bench event overrides the level picked above with BENCH.
        if (eventDispatcher.hasActiveEvent("music_play") ||
            eventDispatcher.hasActiveEvent("grandpa_bench") ||
            eventDispatcher.hasActiveEvent("grandma_bench")) {
            animal.level = LevelId.BENCH
        }
        // The dog starts off the viewport on the side it faces away from, so it walks into view.
        animal.worldX = animal.getOffViewportWorldX(AngleUtil.reverse(animal.direction))
    }

    protected override fun onThinkStep() {
        if (isPastEdge()) {
            runScript(AnimalWalker.ExitOffscreenScript())
            return
        }
        if (dog.mouthType == Dog.MouthType.BONE) {
            val centerX = dog.getViewportCorner().middle
            // The product is positive when the dog is past the viewport middle in the direction it
            // faces. In that case it leaves offscreen instead of dropping the bone.
            if (AngleUtil.sign(dog.direction) * (dog.worldX - centerX) > 0f) {
                runScript(AnimalWalker.ExitOffscreenScript())
                return
            }
            val target = moveTowardBone()
            runScript(GoTargetAnimal(ArenaTarget(target, dog.level)))
            runScript(DogBoneEnd())
            return
        }
        if (dog.mouthType == Dog.MouthType.SAUSAGE) {
            // The sausage is eaten 100 to 200 units ahead of the dog in its facing direction.
            val dist = Random.nextFloat() * 100f + 100f
            val target = dog.worldX + AngleUtil.sign(dog.direction) * dist
            runScript(GoTargetAnimal(ArenaTarget(target, dog.level)))
            runScript(DogEatSausage())
            return
        }
        val t = chooseBenchTarget()
        // Only a target whose isFinished() reports true is walked to. Clearing currentMovement
        // makes the next roam build a fresh edge target.
        if (t != null && t.isFinished()) {
            currentMovement = null
            runScript(GoTargetAnimal(t))
            return
        }
        var m = currentMovement
        if (m == null) {
            m = createMovement()
            currentMovement = m
        }
        // Without a stop point the dog walks the whole way and the cached target is dropped. With
        // one, it walks to the stop and runs DogIdleRandom unless that walk was cancelled, keeping
        // the cached target for later steps.
        val stop = autoMover.findStopPoint(m)
        if (stop == null) {
            currentMovement = null
            runScript(GoTargetAnimal(m))
        } else {
            runScript(GoTargetAnimal(stop)) {
                if (it.isCancelled) return@runScript
                runScript(DogIdleRandom())
            }
        }
    }


    override fun onEvent(o: Any) {
        val event = o as EventDispatcher.Event
        if (debugLogging || arenaActor.trackDebug) log("===${actor.name}.onEvent(${event.type})")
        val type = event.type
        if (type == "beware_road") {

        }
    }

    protected override fun doFinish() {
        eventDispatcher.removeListener("beware_road", this)
        super.doFinish()
    }

    protected override fun doStart() {
        // The beware_road listener is added here and removed in doFinish, so it is registered only
        // while the script runs.
        eventDispatcher.addListener("beware_road", this)
        super.doStart()
    }

    companion object {
        /**
         * Levels a bone can be carried to; chooseNextAction removes the current level before
         * picking.
         */
        private val roamSpots = listOf(LevelId.ABOVE_ROAD, LevelId.TREE, LevelId.BACKYARD)
    }
}
