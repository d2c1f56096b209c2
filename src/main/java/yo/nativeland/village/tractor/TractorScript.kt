/*
 * Drives one tractor pass across a village lane, with an optional cistern or trailer behind it and
 * an engine sound loop. randomize, called before the script runs, picks the lane, the direction,
 * the speed factor and the driver skin. doStart chooses the cart type and places the tractor off
 * screen, then queues a continuous GoCommand. onEnterHook later reads that choice to load the
 * cart. doTick keeps the cart behind the tractor and updates the lights, sound panning and pig
 * sounds. doFinish hides the tractor, disposes the cart and the sound, and marks the "beware_road"
 * scene event as done.
 */
package yo.nativeland.village.tractor

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.random.RandomUtils
import rs.core.random.WeightedRandom
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.sound.Sound
import rs.lib.mp.sound.SoundFactory
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.context.LocationRegionTracker
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.VillageArena
import yo.nativeland.village.commands.GoCommand
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.map.VillageLevel

class TractorScript : ArenaScript("tractor") {
    var backyard = false
    private lateinit var soundLoop: Sound
    private var cart: SkeletonActor? = null
    private var location = VillageLevel.LevelId.ROAD
    // 1 - cistern, 2 - trailer, otherwise no cart
    private var vehicleType = -1
    private var skinName = ""
    private var nextPigSoundTime = 0L
    private var speedFactor: Float = 1f
    val villageArena:VillageArena get() = arenaView as VillageArena
    /**
     * Looked up again on each access from the current location, so it follows a lane chosen in
     * randomize.
     */
    val placeInfo: VillageLevel get() = villageArena.villageMap.getLevelById(location)
    private val tractor: Tractor get() = actor as Tractor
    private val laneZ: Float get() = placeInfo.offset

    override fun addFinalCommand() {
        addCommand(FinishCommand())
    }

    override fun setState(v: Command) {
        super.setState(v)
        // Track 1 plays the "lights" animation on top of whatever track 0 shows for the new
        // command.
        animationTracks.playTrackAnimation(1, AnimationData(Tractor.getSkinNames()[1]))
    }

    fun randomize() {
        if (backyard) {
            // Only a backyard run can leave the road; otherwise location keeps its ROAD default.
            location = WeightedRandom(
                0.3f to VillageLevel.LevelId.BACKYARD,
                0.9f to VillageLevel.LevelId.ROAD
            ).next() as VillageLevel.LevelId
        }
        tractor.direction = if (Random.nextBoolean()) 1 else 2
        // Gives a factor in [0.5, 1.5), which scales both animation speed and strafe speed.
        speedFactor = 0.5f + Random.nextFloat() * 1
        tractor.personSkin = if (Random.nextFloat() < 0.1f) "man/pig" else "man/blue"
    }

    override fun onEnterHook() {
        super.onEnterHook()
        // vehicleType is set in doStart; while it still holds the initial -1, no cart is built.
        when (vehicleType) {
            1 -> {
                val cistern = ArenaActor(villageArena)
                cistern.skeletonName = "tractor"
                cistern.atlasFolder = "cistern"
                cistern.setAtlasPages(arrayOf("cistern.skel"))
                cistern.setBoundsAnimation("move")
                cistern.scale = actor.scale
                cistern.loadAsync {setupCistern(cistern)}
            }
            2 -> {
                val trailer = ArenaActor(villageArena)
                trailer.skeletonName = "tractor"
                trailer.atlasFolder = "trailer"
                trailer.setAtlasPages(arrayOf("trailer.skel"))
                trailer.setBoundsAnimation("move")
                trailer.scale = actor.scale
                trailer.loadAsync {setupTrailer(trailer)}
            }
        }
    }

    private fun setupCistern(cistern: ArenaActor) {
        updateShadow(cistern)
        cistern.spineObject.skeleton.setSkin(skinName)
        cistern.spineObject.setAnimation(0, "move", true, false)
        // Sets the "Text_base" bone's x scale to the direction sign, so the cistern's text mirrors
        // with the direction of travel.
        cistern.spineObject.setBoneScale("Text_base", Point2(AngleUtil.directionSign(tractor.direction).toFloat(), 1f))
        // The cart joins the scene only after its skeleton has loaded, so cart stays null and
        // doTick skips it until then.
        rootContainer.addChild(cistern)
        cistern.isVisible = true
        cart = cistern
    }

    private fun setupTrailer(trailer: ArenaActor) {
        updateShadow(trailer)
        trailer.spineObject.setAnimation(0, "move", true, false)
        rootContainer.addChild(trailer)
        trailer.isVisible = true
        cart = trailer
    }

    private fun updateShadow(cart: SkeletonActor) {
        cart.spineObject.setAttachmentColor("shadow_cart", arenaView.getBackgroundColor())
        cart.spineObject.setAttachmentColor("shadow_cart2", arenaView.getBackgroundColor())
    }

    override fun getAnimationSpeed(trackIndex: Int, name: String): Float {
        return speedFactor
    }

    /**
     * The tractor is only hidden here, not disposed, so a later run can show it again.
     */
    override fun doFinish() {
        tractor.stop()
        cart?.dispose()
        soundLoop.dispose()
        arenaView.sceneState.markDone("beware_road")
    }

    override fun doPlay(play: Boolean) {
        if (isStarted) updateSoundLoop()
    }

    override fun doStart() {
        tractor.setAnimationName("default_big_dirt")
        // For example, a factor of 1.2 gives a strafe speed of 600.
        tractor.strafeSpeed = speedFactor * 500f
        tractor.pinned = true
        prepareSpawn()
        // Type 0 means no cart. A trailer (2) is possible only when the factor is above 1, so a
        // slow pass can get no cart or a cistern.
        val vehicles = mutableListOf(0, 1)
        if (speedFactor > 1f) {
            vehicles.add(2)
        }
        vehicleType = RandomUtils.requireRandomElement(vehicles.toTypedArray())
        if (vehicleType == 1) {
            val lot = landscapeContext.context.locationTracker.region
            // A cistern skin is kept once chosen; in the west region or abroad only "Cistern_2" is
            // used.
            if (skinName == "") {
                val skins = if (lot == LocationRegionTracker.Region.WEST || landscapeContext.context.locationState
                        .getCurrentInfo()?.isForeignCountry() == true)
                    listOf("Cistern_2")
                else listOf("Cistern_1", "Cistern_3", "Cistern_2")
                skinName = skins.random()
            }
        }
        actor.worldZ = laneZ
        // Starts just off the viewport edge on the side the tractor enters from. In the dark it
        // starts 400 further out so the lights appear gradually, and it starts another
        // TRACK_LENGTH out when the lane's side-1 end is outside the view.
        actor.worldX = arenaActor.getOffViewportWorldX(AngleUtil.directionSide(direction2))
        if (arenaContext.isDark) {
            actor.worldX -= AngleUtil.directionSign(direction2) * 400f
        }
        if (!isSideVisible(1)) {
            actor.worldX -= AngleUtil.directionSign(direction2) * TRACK_LENGTH
        }
        // The run ends only once the tractor is a whole track length past the far edge.
        arenaActor.zOffset = TRACK_LENGTH

        val command = GoCommand()
        command.setContinuous(true)
        addCommand(command)

        soundLoop = SoundFactory.create(landscapeContext.context.soundManager, "village/village_tractor_loop.ogg")
        soundLoop.start()
        updateSoundLoop()

        for (it in Tractor.lightSlotNames) {
            // The light slots start fully transparent, and doTick makes them visible once the
            // tractor is moving in the dark.
            spineObject.setSlotColorTransform(it, ColorUtil.createAlphaTransform(0f), true)
        }

        // Persistent, so listeners that start later still see the road warning until doFinish
        // marks it done.
        arenaView.sceneState.dispatch(EventDispatcher.Event("beware_road", this, isPersistent = true))
    }

    override fun doTick(dt: Long) {
        if (!arenaActor.isLoaded) return
        super.doTick(dt)

        // Light state is refreshed only while a MoveActorCommand is current. Dark sets an alpha of
        // 0.75 on the light slots, and light sets 0.
        if (commandQueue.current is MoveActorCommand) {
            tractor.lightsOn = arenaContext.isDark
            tractor.updateLights()
            val transform =if (tractor.lightsOn) ColorUtil.createAlphaTransform(0.75f) else ColorUtil.createAlphaTransform(0f)
            for (it in Tractor.lightSlotNames) {
                spineObject.setSlotColorTransform(it, transform, true)
            }
        }

        // The cart sits 130 units behind the tractor against its travel direction and one unit
        // deeper in z. For example, with sign 1 and the tractor at 500, the cart is at 370.
        cart?.let {
            val fx = AngleUtil.directionSign(actor.direction)
            it.direction = actor.direction
            it.worldX = actor.worldX - fx * 130f
            it.worldY = actor.worldY
            it.worldZ = actor.worldZ + 1f
        }
        // The backyard lane passes 3 instead of 1 to the pan and volume call.
        arenaActor.sound.applyPanAndVolume(soundLoop,  if (location == VillageLevel.LevelId.BACKYARD) 3f else 1f)

        // While the pig drives, it plays one of pig1 to pig5 at a random time 1 to 3 s after the
        // last one.
        if (tractor.personSkin == "man/pig" && elapsedMillis >nextPigSoundTime) {
            val num = Random.nextInt(5) + 1
            arenaActor.sound.playSound("pig" + num + ".ogg", volume = 1f)
            nextPigSoundTime = elapsedMillis + Random.nextLong(1000L, 3000L)
        }
    }

    /** Whether the lane's end on [side] lies within the viewport (a wide view shows the whole road). */
    private fun isSideVisible(side: Int): Boolean {
        val laneEnd = if (side == 1) placeInfo.walkRange.start else placeInfo.walkRange.end
        // Gives the distance from the viewport edge to the lane end, multiplied by the side's
        // direction sign; a value of 0 or less counts as visible.
        return (laneEnd - arenaActor.getViewportSideWorldX(side, laneZ)) * AngleUtil.directionSign(side) <= 0f
    }

    private fun updateSoundLoop() {
        soundLoop.play = play
    }

    companion object {
        /**
         * Used both to push the spawn point outward and as the actor's zOffset.
         */
        private const val TRACK_LENGTH: Float = 1000f
        val trackLength: Float
            get() = TRACK_LENGTH
    }
}
