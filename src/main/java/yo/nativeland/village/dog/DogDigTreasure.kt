/*
 * Picks what the dog digs up and queues the matching scene: the DogDigBone script, a dino skull or
 * chest animation that turns events into sounds, or a helmet animation. The treasure is rolled on
 * entry unless setTreasure has already set it. The roll never yields chest, so the chest scene
 * plays only when it was preset. The chest scene loads its sounds when it is created and disposes
 * of them when it finishes.
 */
package yo.nativeland.village.dog

import rs.core.AngleUtil
import rs.lib.mp.sound.Sound
import rs.core.random.RandomUtils
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.nativeland.village.map.VillageLevel
import kotlin.random.Random

@Suppress("KotlinConstantConditions")
class DogDigTreasure(private val boneSpot: Dog.BoneData? = null) : DogBase() {

    private var treasure: String? = null

    override fun onEnterHook() {
        // The roll gives bone 90% of the time, and dinoSkull and helmet 5% each (10% times 50%).
        if (treasure == null) {
            this.treasure = "bone"
            if (Random.nextFloat() < 0.1f) this.treasure = if (Random.nextFloat() < 0.5f) "dinoSkull" else "helmet"
        }

        when (this.treasure) {
            null -> {}
            "chest" -> {
                // The chest is dug at a fixed spot: facing direction 1 on the TREE level, at x =
                // -470 - 40 = -510, with z at that level's offset.
                dog.direction = 1
                dog.level = VillageLevel.LevelId.TREE
                dog.worldZ = dog.villageLevel.offset
                dog.worldX = -470f - AngleUtil.directionSign(dog.direction) * 40f
                addCommand(ChestScene())
            }
            "dinoSkull" -> {
                addCommand(DinoSkullScene())
            }
            "helmet" -> {
                addPlayAnimation("scene/digs/makedonian_helm")
            }
            else -> addScript(DogDigBone())
        }

        commandQueue.processQueue()
    }

    fun setTreasure(treasure: String?) {
        this.treasure = treasure
    }


    inner class ChestScene : PlayAnimationCommand("scene/digs/chest") {
        private val sounds = mutableMapOf<String, Sound>()

        init {

            // Loads one sound for each name in ACTIONS up front, so chest_ events can play it
            // straight away.
            ACTIONS.forEach {
                sounds[it] =
                    arenaView.getSoundManager().createSound("village/dog_chest_$it")
            }

            this.onEvent = { event: String ->
                if (event.startsWith("chest_")) {
                    val action = event.substringAfter("chest_")
                    // getValue throws if an event names an action that is not in ACTIONS, for
                    // example chest_lock.
                    val s = sounds.getValue(action)
                    arenaActor.sound.playLoadedSound(s)
                }
                if (event == "snd") {
                    // A snd event plays a random entry of Dog.soundNames with .ogg appended.
                    val soundName = RandomUtils.requireRandomElement(Dog.soundNames)
                    arenaActor.sound.playSound("$soundName.ogg")
                }
            }
        }


        override fun finish2() {
            super.finish2()
            // Frees each sound that was loaded in init once the animation command finishes.
            sounds.forEach { it.value.dispose() }
        }
    }


    inner class DinoSkullScene: PlayAnimationCommand("scene/digs/dino_scull") {
        init {
            this.onEvent = { event: String ->
                if (event == "snd") {
                    val soundName = RandomUtils.requireRandomElement(Dog.soundNames)
                    arenaActor.sound.playSound("$soundName.ogg")
                }
                if (event == "skull_jaw_drop") {
                    arenaActor.sound.playSound("village/skull_jaw_drop")
                }
                if (event == "bark") {
                    arenaActor.sound.playSound("core/dog-05", volume = 4f)
                }
            }
        }
    }


    companion object {
        /**
         * Serves as the suffixes for both the dog_chest_ sound names and the chest_ event names.
         */
        private val ACTIONS: Array<String> = arrayOf("find", "key", "open", "close", "hide")
    }
}
