package yo.nativeland.village.stork

import kotlin.random.Random
import rs.core.random.RandomUtils
import rs.core.random.WeightedRandom
import rs.core.util.StringUtil
import rs.lib.mp.spine.CppSpineCompositeSkin
import yo.nativeland.village.VillageArena
import yo.nativeland.village.commands.GoneCommand

internal class StorkFather(private val baby: Boolean) : StorkActor() {
    private var skin: CppSpineCompositeSkin? = null
    private var special = false

    /**
     * for baby only random sounds
     */
    private var nextSoundTime = 0L

    override fun doDispose() {
        super.doDispose()
        // Clears the skeleton's skin before the composite skin it used is destroyed.
        stork.spineObject.skeleton.setSkin("")
        replaceSkin(null)
    }

    override fun onEnterHook() {
        val stork = actor as FatherStork

        stork.name = "father"
        stork.prepareSpawn()
        val skeleton = stork.spineObject.skeleton
        if (baby) {
            // One baby in ten is a pig. Otherwise it is a boy or a girl with equal odds, each worn
            // over the white diaper.
            special = Random.nextFloat() < 0.1f
            val skin = CppSpineCompositeSkin("current")
            val diaper = skeleton.findSkin("diaper/white")
                    ?: throw IllegalStateException("Required value was null.")
            skin.addSkin(diaper)
            val babySkinName = if (special)
                "baby/pig"
            else
                WeightedRandom(*arrayOf(0.5f to "baby/boy", 0.5f to "baby/girl")).next() as String
            val babySkin = skeleton.findSkin(babySkinName)
                    ?: throw IllegalStateException("Required value was null.")
            skin.addSkin(babySkin)
            skeleton.setSkin(skin)
            replaceSkin(skin)
        }
        stork.direction = if (Random.nextBoolean()) 1 else 2
        // Random depth up to 400 in front of the far plane.
        stork.worldZ = villageArena.world.depth.farZ - Random.nextFloat() * 400f
        stork.worldX = stork.getOffViewportWorldX()
        stork.worldY = -450f
        addCommand(FlyLoop())
        addCommand(GoneCommand())
    }

    override fun doTick(time: Long) {
        super.doTick(time)
        // Baby sounds repeat every 0.5 to 2 s. A pig plays pig1 to pig5, and other babies play a
        // numbered core/baby- sound.
        if (baby) if (elapsedMillis > nextSoundTime) {
            val i = Random.nextInt(5) + 1
            if (special)
                arenaActor.sound.playVillageSound("pig$i" + ".ogg", volume = 2f)
            else {
                val w = RandomUtils.randomIntIn(1, 10)
                arenaActor.sound.playSound("core/baby-" + StringUtil.formatNumber(w), volume = 0.4f)
            }
            nextSoundTime = elapsedMillis + Random.nextLong(500L, 2000L)
        }
    }

    private fun replaceSkin(newSkin: CppSpineCompositeSkin?) {
        // Returning on the same skin keeps it from being destroyed while it is still set.
        if (skin == newSkin) {
            return
        }
        skin?.destroy()
        skin = newSkin
    }

    val villageArena: VillageArena
        get() = arenaView as VillageArena
}
