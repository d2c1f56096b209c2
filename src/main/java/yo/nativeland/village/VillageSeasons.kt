/*
 * Stages the village landscape for three shots (new year, summer, autumn) and starts actor scripts
 * for three season tracks. captureShot only installs a finish callback on the arena's preload
 * task, so the matching setup runs when that task calls it, and the caller's callback runs right
 * after. Each setup builds a fresh camera transform, then poses actors, the sky and the
 * foreground. applySeason instead asks actors to loadAsync and starts each script inside that
 * actor's load callback. All state lives in the arena and its landscape, which the getters below
 * read again on every access.
 */
package yo.nativeland.village

import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.ElapsedTimeTask
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.geom.NavGraph
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec3

import yo.lib.mp.gl.landscape.context.monitor.LandscapeMonitor
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.lib.mp.gl.landscape.sky.lightening.LighteningBox
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.nativeland.village.butterfly.ButterflyActor
import yo.nativeland.village.cat.CatBirdHuntDemo
import yo.nativeland.village.cat.CatSnowMeowDemo
import yo.nativeland.village.cow.Cow
import yo.nativeland.village.cow.CowWanderScript
import yo.nativeland.village.dog.DogDigging
import yo.nativeland.village.dog.DogRunning
import yo.nativeland.village.dog.DogSitIdle
import yo.nativeland.village.grandma.GrandmaBenchScript
import yo.nativeland.village.grandpa.GrandpaActor
import yo.nativeland.village.grandpa.GrandpaFishing
import yo.nativeland.village.grandpa.GrandpaWorkout
import yo.nativeland.village.grandpa.GrandpaSkiPart
import yo.nativeland.village.grandpa.IceSkatingScene
import yo.nativeland.village.horse.HorseWander
import yo.nativeland.village.chicken.ChickenFlock
import yo.nativeland.village.stork.StorksPart

/**
 * Holds no state of its own beyond the arena; every member reads or mutates the arena's actors and
 * landscape.
 */
class VillageSeasons(private val arena: VillageArena) {
    /**
     * The cast runs on every read and throws ClassCastException if the arena's landscape is not a
     * VillageLandscape.
     */
    val landscape: VillageLandscape
        get() = arena.landscape as VillageLandscape

    /**
     * Looked up through the view's classic sky each time, so it always refers to the sky object
     * current at the moment of the call.
     */
    private val skyLayer: LighteningBox
        get() = landscape.view.skyPart.getClassicSky().lightening

    /**
     * The node indices used below (34 for grandma's bench, 18 for the dog) must exist in this
     * graph.
     */
    val walkArea: NavGraph
        get() = arena.getWalkPath()

    /**
     * Removes every child of the sky layer, including bolts added by addLightning.
     */
    fun clearSkyLayer() {
        skyLayer.removeChildren()
    }

    // Stages the scene for the given shot once the arena's preload task finishes, then reports back.
    fun captureShot(shotId: String, callback: () -> Unit) {
        // Plain assignment replaces any earlier finish callback, so only the last captureShot
        // call's staging runs. An unknown shotId stages nothing but still invokes callback.
        arena.preloadTask.onFinishCallbackFun = {
            when (shotId) {
                "village_new_year" -> setupNewYear()
                "village_summer" -> setupSummer()
                "village_autumn" -> setupAutumn()
            }
            callback()
        }
    }

    // Starts the actors' scripts for the season track and tunes the rainbow.
    fun applySeason(trackId: String) {
        // An unrecognised trackId starts no scripts, but the rainbow settings below are still
        // applied.
        when (trackId) {
            "winter" -> setupWinterActors()
            "summer" -> setupSummerActors()
            "autumn" -> setupAutumnActors()
        }
        val skyModel = landscape.view.skyPart.getClassicSky().getRainbow()
        // Any track other than "autumn" clears the forced rainbow, so switching away from autumn
        // turns it off.
        skyModel.setForceRainbow(trackId == "autumn")
        // These overrides are identical for every track, so they stay in effect whichever track
        // ran last.
        skyModel.setStrengthOverride(0.16f)
        skyModel.setRadiusOverride(250f)
        skyModel.setThickness(0.5f)
    }

    private fun setupNewYear() {
        val landscapeView = landscape.getView()

        val landscapeTransform = LandscapeTransform()
        // A new transform is built per shot, so scale and pan never carry over from a previously
        // staged shot.
        landscapeTransform.scale = 2.74f
        landscapeTransform.pan = Point2(164.48f, 650f)
        landscapeView.transform = landscapeTransform
        // Locks the monitor and sets the context timer playing. This class never unlocks or stops
        // either of them.
        LandscapeMonitor.isLocked = true
        landscape.getContext().renderer.timer.setPlaying(true)

        // Throws IllegalStateException when the arena has no snowman spine loaded.
        val snowman = checkNotNull(arena.snowmanSpine)
        // Placement only happens when the snowman is not yet attached, so repeated new-year
        // staging does not place it twice.
        if (snowman.parent == null) {
            arena.parts.placeSnowman(arena.snowmanSpine)
        }

        landscape.getContext().light.brightness.set(0.25)
        landscape.getContext().sky.setOverrideColor(0x8292A6)

        val sky = landscape.getView().getSkyModel()
        // Moon x is a fraction of sky width and y sits a pixel-scaled margin above the bottom,
        // e.g. width 1000, height 600, ratio 2 gives (420, 420).
        sky.moonPoint = Point2(sky.width * 0.42f, sky.height - 90f * landscape.getView().getPixelRatio())
        sky.glowOverride = 60f
        sky.getOrCreateDelta()
        sky.requestValidate()

        snowman.setPlaying(false)
        // The snowman's parent must now be a SkeletonActor; a null parent throws
        // IllegalStateException and another type throws ClassCastException.
        val skeletonActor = checkNotNull(snowman.parent as SkeletonActor?)
        skeletonActor.direction = 2
        // The actor-level color transform is switched off and the tint is written straight onto
        // the snowman object at full strength instead.
        skeletonActor.setColorTransformEnabled(false)
        val colorTransform = snowman.requestColorTransform()
        ColorUtil.applyTint(colorTransform, 0x8085A3, 1.0f)
        snowman.colorTransform = colorTransform

        skeletonActor.worldX = -270f
        skeletonActor.worldY = 75f
        // Z is measured from the path line, so moving that line moves the snowman with it.
        skeletonActor.worldZ = arena.getLines().getPathLine().getZ() - 120f

        val newYearTree = landscape.newYearTree
        newYearTree.setPositionX(570f)
        newYearTree.setZ(710f)
        newYearTree.scale = 1.5f

        val house = landscape.house
        val rooms = house.rooms
        val size = rooms.size
        // Forces every room's light off first, so only rooms 0, 2 and 3 end up lit; the house
        // needs at least four rooms or the indexing below throws.
        for (i in 0 until size) {
            val room = rooms[i]
            room.light.setForcedState(false)
        }
        house.rooms[0].light.setForcedState(true)
        house.rooms[2].light.setForcedState(true)
        house.rooms[3].light.setForcedState(true)

        // Shared anchor for the four new-year actors; each placer offsets it, e.g. with path z
        // 1000 the anchor z is 800, the dog lands at 850 and the cat at 700.
        val vec3 = Vec3(-40f, 10f, arena.getLines().getPathLine().getZ() - 200f)
        // Each placement runs in that actor's load callback; grandpa and grandma get one tint
        // value, dog and cat another.
        arena.grandpa.loadAsync { placeGrandpaPattyCake(vec3, 0xB0B0B0, it) }
        arena.grandma.loadAsync { placeWinterPattyCake(vec3, 0xB0B0B0, it) }
        arena.dog.loadAsync { placeHowlingActor(vec3, 0xA9A48F, it) }
        arena.cat.loadAsync { placeScratchingActor(vec3, 0xA9A48F, it) }

        val foregroundPart = landscape.foreground
        foregroundPart.setRange(500f)
        foregroundPart.setAmplitude(130f)
    }

    private fun placeGrandpaPattyCake(position: Vec3, color: Int, actor: SkeletonActor) {
        actor.showActor()
        val spineObject = actor.spineObject
        // Throws ClassCastException if the grandpa slot holds some other SkeletonActor.
        val grandpaActor = actor as GrandpaActor
        grandpaActor.setOutfit("winter2")

        actor.worldX = position.data[0] - 50f
        actor.worldY = position.data[1]
        actor.worldZ = position.data[2]
        grandpaActor.direction = 2
        // Starts the animation without looping, stops it, and seeks to 124 / 30f, about 4.13, the
        // same point grandma reaches through setAnimationFrame with frame 124.
        val entry = spineObject.setAnimation(0, "patty_cake/confused", false)
        entry.stop()
        entry.setTrackTime(124 / 30f)

        val colorTransform = spineObject.requestColorTransform()
        ColorUtil.applyTint(colorTransform, color, 1f)
        spineObject.setColorTransform(colorTransform)
    }

    private fun placeWinterPattyCake(position: Vec3, color: Int, actor: SkeletonActor) {
        actor.showActor()
        val spineObject = actor.spineObject
        val spineObject1 = actor.spineObject
        spineObject1.getSkeleton().setSkin("winter")
        // Mirrors grandpa around the shared anchor: x + 50 here against x - 50 there, facing the
        // opposite direction.
        actor.worldX = position.data[0] + 50f
        actor.worldY = position.data[1]
        actor.worldZ = position.data[2]
        actor.direction = 1
        actor.setAnimationFrame("patty_cake/confused", 124)
        val colorTransform = spineObject.requestColorTransform()
        ColorUtil.applyTint(colorTransform, color, 1f)
        spineObject.setColorTransform(colorTransform)
    }

    private fun placeHowlingActor(position: Vec3, color: Int, actor: SkeletonActor) {
        actor.showActor()
        actor.worldX = position.data[0] + 150f
        // Only x and z are set; the dog keeps whatever worldY it already had.
        actor.worldZ = position.data[2] + 50f
        actor.isVisible = true
        actor.direction = 1
        val spineObject = actor.spineObject
        val entry = spineObject.setAnimation(0, "sit/old/howls", false)
        entry.stop()
        entry.setTrackTime(56 / 30f)

        val colorTransform = spineObject.requestColorTransform()
        ColorUtil.applyTint(colorTransform, color, 1f)
        spineObject.setColorTransform(colorTransform)
    }

    private fun placeScratchingActor(position: Vec3, color: Int, actor: SkeletonActor) {
        actor.showActor()
        actor.worldX = position.data[0] - 0f
        actor.worldZ = position.data[2] - 100f
        actor.direction = 2
        val spineObject = actor.spineObject
        val entry = spineObject.setAnimation(0, "lie/back/asking_scratch", false)
        entry.stop()
        // Track time 0 freezes the cat on the animation's first pose.
        entry.setTrackTime(0 / 30f)

        val colorTransform = spineObject.requestColorTransform()
        ColorUtil.applyTint(colorTransform, color, 1f)
        spineObject.setColorTransform(colorTransform)
    }

    private fun setupSummer() {
        val landscapeView = landscape.getView()

        val landscapeTransform = LandscapeTransform()
        // Camera for the summer shot, closer in than the new-year transform.
        landscapeTransform.scale = 3.2310083f
        landscapeTransform.pan = Point2(444.09094f, 1214.478f)
        landscapeView.transform = landscapeTransform

        // The time override is set before refreshAll so the refreshed context sees it.
        landscape.getView().getSkyModel().setTimeOverride(40f)
        landscape.getContext().refreshAll()

        arena.storkManager.reset()
        // The flock is gathered 100 units in front of the house line at x 80.
        arena.chickenFlock.moveTo(Point2(80f, arena.getLines().getHouseLine().getZ() - 100f))

        val grandpaActor = arena.grandpa
        grandpaActor.showActor()
        grandpaActor.worldX = -230f
        grandpaActor.worldZ = arena.getLines().getLawnLine().getZ() + 50f
        grandpaActor.direction = 2
        grandpaActor.putOn("naked_flowers")
        // Grandpa is frozen on frame 0 of the sunbathe rotation wearing the outfit put on just
        // above.
        grandpaActor.setAnimationFrame("sunbathe/rotation", 0)

        val grandmaActor = arena.grandma
        grandmaActor.showActor()
        val walkAreaPoint = walkArea.getNode(34).position
        // X is the bench node's x plus the offset the bench controller gives grandma; z sits 65
        // past the node.
        grandmaActor.worldX = walkAreaPoint.values()[0] + arena.benchController.getActorOffset(grandmaActor)
        grandmaActor.worldZ = walkAreaPoint.values()[1] + 65f
        grandmaActor.direction = 1
        grandmaActor.setAnimationFrame("bench/knitting/default", 100)

        val dogActor = arena.dog
        dogActor.showActor()
        dogActor.worldX = -420f
        dogActor.worldZ = arena.getLines().getLawnLine().getZ() + 20f
        dogActor.direction = 2
        dogActor.setAnimationFrame("pose_change/rest_to_sit", 0)

        val catActor = arena.cat
        catActor.showActor()
        catActor.worldPositionXZ = Point2(-85f, arena.getLines().getHouseLine().getZ())
        catActor.setAnimationFrame("scene/on_roof/fail_idle", 10)

        val cowActor = arena.cow
        cowActor.showActor()
        // The cow is pushed far left and 1250 beyond the far line, frozen at frame 100 of its
        // lift.
        cowActor.worldX = -1000f
        cowActor.worldZ = arena.getLines().getFarLine().getZ() + 1250f
        cowActor.direction = 2
        cowActor.setAnimationFrame("scene/abduction/lift", 100)

        val ufoActor = arena.ufo
        ufoActor.showActor()
        ufoActor.worldX = -1000f
        ufoActor.worldY = -1000f
        // The UFO takes the cow's x and z so it hangs over it; updateHeight is fed the same worldY
        // just assigned.
        ufoActor.worldZ = arena.cow.worldZ
        ufoActor.setAnimationFrame("abduction/up/default", 0)
        ufoActor.updateHeight(ufoActor.worldY)

        val butterflyManager = arena.butterflyManager
        // A new butterfly is constructed on every call instead of being taken from the arena.
        val butterflyActor = ButterflyActor(butterflyManager, ButterflyActor.ButterflyType.BUTTERFLY)
        butterflyActor.showActor()
        butterflyActor.name = "butterfly"
        butterflyActor.spineObject.getSkeleton().setSkin("krapivniza")
        butterflyActor.worldX = -190f
        butterflyActor.worldY = -80f
        butterflyActor.worldZ = arena.getLines().getPathLine().getZ() - 300f
        butterflyActor.direction = 2
        butterflyActor.playBaseAnimation("fly_loop")

        val foregroundPart = landscape.foreground
        foregroundPart.setRange(500f)
        foregroundPart.setAmplitude(50f)
    }

    private fun setupSummerActors() {
        // The cat gets no summer script.
        arena.grandpa.loadAsync { startNakedFlowers(it) }
        arena.grandma.loadAsync { startGrandmaSitting(it) }
        arena.dog.loadAsync { placeDogDancing(it) }
        arena.cow.loadAsync { startCowGrazing(it) }
    }

    private fun startNakedFlowers(actor: SkeletonActor) {
        // Removes the outfit that setupSummer put on before the fishing script starts.
        arena.grandpa.takeOff("naked_flowers")
        val grandpaFishing = GrandpaFishing()
        grandpaFishing.mode = 1
        grandpaFishing.setFish("goldenFish")
        arena.grandpa.runScript(grandpaFishing)
    }

    private fun startGrandmaSitting(actor: SkeletonActor) {
        val grandmaBenchScript = GrandmaBenchScript()
        grandmaBenchScript.mode = 1
        // Grandma is loaded a second time and the bench script is started in that inner callback.
        arena.grandma.loadAsync { seatGrandma(it, grandmaBenchScript) }
    }

    private fun seatGrandma(actor: SkeletonActor, script: GrandmaBenchScript) {
        arena.grandma.startScript(script)
    }

    private fun placeDogDancing(actor: SkeletonActor) {
        val point2 = arena.getWalkPath().getNode(18).position
        // The dog sits 180 left of and 10 in front of walk node 18.
        actor.worldX = point2.values[0] - 180f
        actor.worldZ = point2.values[1] - 10f
        actor.isVisible = true
        actor.direction = 2
        val dogSitIdle = DogSitIdle()
        arena.dog.runScript(dogSitIdle)
    }

    private fun startCowGrazing(actor: SkeletonActor) {
        // The cow's state is reset before the wander script starts in the far graze variant.
        arena.cow.resetState()
        val grazeScript = CowWanderScript()
        grazeScript.setGrazeVariant("far_graze")
        arena.cow.runScript(grazeScript)
    }

    private fun setupWinterActors() {
        arena.grandpa.loadAsync { runGrandpaAcross(it) }
        arena.grandma.loadAsync { setGrandmaState(it) }
        arena.dog.loadAsync { startDogRunning(it) }
        arena.cat.loadAsync { placeCatAction(it) }
        arena.horse.loadAsync { sendHorseWalking(it) }
    }

    private fun runGrandpaAcross(actor: SkeletonActor) {
        val grandpaSkiPart = GrandpaSkiPart()
        grandpaSkiPart.mode = 1
        grandpaSkiPart.setRunVariant("run_through")
        // The ski script starts right away; when the 2700 elapsed-time task finishes, grandpa is
        // handed the jump script.
        val task = ElapsedTimeTask(2700L)
        task.onFinishCallbackFun = { e: TaskEvent -> startGrandpaJump(e) }
        task.start()
        arena.grandpa.runScript(grandpaSkiPart)
    }

    private fun startGrandpaJump(e: TaskEvent) {
        val iceSkatingScene = IceSkatingScene()
        iceSkatingScene.mode = 1
        iceSkatingScene.move = "jump"
        arena.grandpa.runScript(iceSkatingScene)
    }

    private fun setGrandmaState(actor: SkeletonActor) {
        // Unsigned literal; grandma gets no script in winter, only this variant.
        arena.grandma.variant = 3u
    }

    private fun startDogRunning(actor: SkeletonActor) {
        // The dog's run starts with an argument of 0.
        val dogRunning = DogRunning(0L)
        arena.dog.runScript(dogRunning)
    }

    private fun placeCatAction(actor: SkeletonActor) {
        arena.cat.runScript(CatSnowMeowDemo())
    }

    private fun sendHorseWalking(actor: SkeletonActor) {
        val horseWander = HorseWander()
        horseWander.setWalkVariant("far_walk")
        arena.horse.runScript(horseWander)
    }

    private fun setupAutumn() {
        val landscapeView = landscape.getView()

        val landscapeTransform = LandscapeTransform()
        // Camera for the autumn shot, close to the summer one.
        landscapeTransform.scale = 3.26f
        landscapeTransform.pan = Point2(470f, 1229.2f)
        landscapeView.transform = landscapeTransform

        val grandpaActor = arena.grandpa
        grandpaActor.showActor()
        grandpaActor.worldX = -250f
        grandpaActor.worldZ = arena.getLines().getPathLine().getZ() + 50f
        grandpaActor.direction = 1
        // Grandpa and grandma both loop banner animations side by side on the path line, 70 apart.
        grandpaActor.setOutfit("holiday")
        grandpaActor.playBaseAnimation("banner2")

        val grandmaActor = arena.grandma
        grandmaActor.showActor()
        grandmaActor.worldX = -180f
        grandmaActor.worldZ = arena.getLines().getPathLine().getZ() + 50f
        grandmaActor.direction = 1
        grandmaActor.setOutfit("russian")
        grandmaActor.playBaseAnimation("banner/banner")

        val dogActor = arena.dog
        dogActor.showActor()
        dogActor.worldX = -50f
        dogActor.worldZ = arena.getLines().getPathLine().getZ()
        dogActor.direction = 1
        // Frozen at frame 76 of the howl, later than the new-year freeze at track time 56 / 30f.
        dogActor.setAnimationFrame("sit/old/howls", 76)

        val cowActor = arena.cow
        cowActor.showActor()
        cowActor.worldX = -500f
        cowActor.worldY = -700f
        cowActor.worldZ = arena.getLines().getHouseLine().getZ()
        // 2.0943952 is 2π/3.
        cowActor.rotation = 2.0943952f
        cowActor.direction = 2
        val spineObject = cowActor.spineObject
        spineObject.setAttachment("shadow", "")
        // The cow is frozen at the first frame of its lift into the sky.
        cowActor.setAnimationFrame("scene/abduction/lift", 0)

        // Only x of the well is moved.
        arena.well.worldX = -520f

        val foregroundPart = landscape.foreground
        foregroundPart.setRange(500f)
        foregroundPart.setAmplitude(50f)

        // The layer is emptied before loading so repeated autumn staging does not stack extra
        // bolts.
        skyLayer.removeChildren()
        // addLightning runs only after the texture load task completes, receiving that task's
        // result.
        Task2.Companion.whenFinished(skyLayer.loadTexture()) { addLightning(it) }
    }

    private fun addLightning(removeAndReplace: Boolean) {
        val lightnessScript = skyLayer.createBolt(5)
        skyLayer.addChild(lightnessScript)
        val pixelRatio = landscape.getView().getPixelRatio()

        val view = landscape.getView()
        val stageWidth = view.stage.width.toFloat()
        // Centers the bolt on the stage, then shifts it right by a pixel-scaled 50, e.g. ratio 2,
        // stage 1000, body 100 gives 100 + 500 - 50 = 550.
        lightnessScript.x = 50f * pixelRatio + stageWidth / 2f - lightnessScript.body.width / 2f
        lightnessScript.y = -200f * pixelRatio

        val lightnessScript2 = skyLayer.createBolt(2)
        skyLayer.addChild(lightnessScript2)
        // Same centering for the second bolt with an 80 shift, placed lower at -120 scaled.
        lightnessScript2.x = 80f * pixelRatio + stageWidth / 2f - lightnessScript2.body.width / 2f
        lightnessScript2.y = -120f * pixelRatio
    }

    private fun setupAutumnActors() {
        // Grandma and the cow posed in setupAutumn get no script for this track.
        arena.grandpa.loadAsync { startAutumnGrandpa(it) }
        arena.cat.loadAsync { placeAutumnCat(it) }
        arena.dog.loadAsync { placeAutumnDog(it) }
    }

    private fun startAutumnGrandpa(actor: SkeletonActor) {
        // Clothes are reset before the workout starts.
        arena.grandpa.resetClothes()
        val grandpaWorkout = GrandpaWorkout(1)
        grandpaWorkout.mode = 1
        grandpaWorkout.season = "autumn"
        arena.grandpa.runScript(grandpaWorkout)
    }

    private fun placeAutumnCat(actor: SkeletonActor) {
        arena.cat.runScript(CatBirdHuntDemo())
    }

    private fun placeAutumnDog(actor: SkeletonActor) {
        arena.dog.runScript(DogDigging())
    }
}

/** The storks start their day over: each one's activity and pose are cleared. */
private fun StorksPart.reset() {
    // Father, mother and nest are reset in that order.
    listOf(father, mother, nest).forEach { it.resetActivityState() }
}

/** Gathers the flock's chickens at [point] (world x, z). */
private fun ChickenFlock.moveTo(point: Point2) {
    // Every script's actor in the flock gets the same x and z, so the chickens are stacked at one
    // spot.
    forEachScript { it.arenaActor.worldPositionXZ = point.copy() }
}

/** Loops the actor's base animation [name] on its body track. */
private fun SkeletonActor.playBaseAnimation(name: String) {
    // Track 0 with looping on; the animation repeats until something else replaces it.
    setAnimation(0, name, true)
}

/** The cow's wander starts in the graze variant [name] (its first animation). */
private fun CowWanderScript.setGrazeVariant(name: String) {
    // The variant name is passed through unchanged as the script's start animation name.
    setStartAnimation(name)
}

/** The horse's wander starts in the walk variant [name] (its first animation). */
private fun HorseWander.setWalkVariant(name: String) {
    // Same delegation as the cow's variant setter, applied to the horse's wander.
    setStartAnimation(name)
}
