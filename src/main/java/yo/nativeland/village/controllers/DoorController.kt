/*
 * Builds the door's skeleton actor in the village container and drives its animations, sounds and
 * the house room light. Animations start through playAnimation, playOpen or playClose, each of
 * which attaches a listener to the new track entry. Listener types are mapped to sounds, the
 * room-light flag and the return to idle. The skin follows the location region, both at creation
 * and on each location event.
 */
package yo.nativeland.village.controllers

import rs.core.random.UniqueRandom
import rs.core.severe
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.context.LocationRegionTracker
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.VillageLandscape

class DoorController(private val spineObject: SpineObject, private val view: LandscapeView){
    companion object {
    }

    private val landscape = view.landscape as VillageLandscape

    private val village get() = landscape.villageArena

    private val container = village.getContainer()

    val doorSprite: SkeletonActor

    private val animationNames = arrayOf("open_start", "open_end", "close_start", "close_end", "knock", "slam")

    private val openSoundPicker: UniqueRandom = UniqueRandom(2)

    private val closeSoundPicker: UniqueRandom = UniqueRandom(2)

    private val houseController get() = landscape.house.houseDoor

    /**
     * Sets the skin by region, turns off default mixing, places the actor at a fixed world spot
     * and scale, copies its bounds once, routes taps to runFullSequence and subscribes to location
     * changes.
     */
    init {
        applyCultureSkin(spineObject)
        spineObject.setDefaultMix(0f)
        val o = SkeletonActor(view, spineObject)
        o.name = "door_spn"
        o.setBoundsAnimation("idle")
        o.isZOrderUpdateEnabled = true
        o.scale = 1.046875f
        o.worldX = -3f
        o.worldY = 0f
        o.worldZ = 1218f
        doorSprite = o
        doorSprite.bounds.copyFrom(doorSprite.computeBounds())
        doorSprite.onTap.add({onDoorTap(it)})
        container.addChild(doorSprite)
        landscape.context.locationTracker.locationEvent.add(::onCultureChange)
    }

    private fun playKnockSound() {
        landscape.context.soundHandle?.play("village/knock.ogg", 0.3f, 0.0f, 0)
    }

    private fun playSlamSound() {
        landscape.context.soundHandle?.play("village/slam.ogg", 0.3f, 0.0f, 0)
    }

    /**
     * Enqueued entries forward types 0, 3 and 5; an immediate entry calls the handler once with
     * type 0 and an empty name, then forwards only 3 and 5.
     */
    private fun attachDoorListener(enqueue: Boolean, entry: SpineTrackEntry, handler: (Int, String)->Unit) {
        if (enqueue) {
            entry.setListener(({ _, type, _, event ->
                if (type == 0 || type == 3 || type == 5) {
                    handler(type, event)
                }
            }))
        } else {
            handler(0, "")
            entry.setListener(({ _, type, _, event ->
                if (type == 3 || type == 5) {
                    handler(type, event)
                }
            }))
        }
    }

    /**
     * Only type 5 is acted on, matching the event name against animationNames by index, so the
     * type 0 and 3 calls from attachDoorListener do nothing here.
     */
    private fun onDoorEvent(type: Int, event: String) {
        if (type == 5) {
            if (event == animationNames[0]) {
                playOpenSound()
            } else if (event == animationNames[1]) {
                this.onOpenEnd()
            } else if (event == animationNames[2]) {
                this.playCloseSound()
            } else if (event == animationNames[3]) {
                resetToIdle()
            } else if (event == animationNames[4]) {
                playKnockSound()
            } else if (event == animationNames[5]) {
                playSlamSound()
            }
        }
    }

    private fun applyCultureSkin(obj: SpineObject) {
        val region = landscape.context.locationTracker.region
        // The WEST region gets the american skin; every other region, including a change back,
        // gets the russian one.
        if (region == LocationRegionTracker.Region.WEST) {
            obj.skeleton.setSkin("american")
        } else {
            obj.skeleton.setSkin("russian")
        }
    }

    private fun onCultureChange(c: LocationRegionTracker) {
        applyCultureSkin(spineObject)
    }

    /**
     * Turns the room light off, which also makes isDoorOpen return false.
     */
    private fun resetToIdle() {
        this.houseController.roomLight = false
        spineObject.setAnimation(0, "idle", false)
    }


    private fun onOpenEnd() {
    }

    private fun playCloseSound() {
        val index = 1 + closeSoundPicker.nextBelow(5)
        landscape.context.soundHandle?.play(
            "village/door_close_$index.ogg",
            0.05f,
            0.0f,
            0
        )
    }

    private fun playOpenSound() {
        // The room light doubles as the door-open flag read by isDoorOpen.
        this.houseController.roomLight = true
        val index = 1 + this.openSoundPicker.nextBelow(5)
        landscape.context.soundHandle?.play(
            "village/door_open_$index.ogg",
            0.05f,
            0.0f,
            0
        )
    }

    /**
     * Used by the playClose and playOpen listeners: type 0 plays the sound and type 3 ends the
     * step.
     */
    private fun onCloseEvent(type: Int) {
        if (type == 0) {
            playCloseSound()
        }
        if (type == 3) {
            resetToIdle()
        }
    }

    private fun onOpenEvent(type: Int) {
        if (type == 0) {
            playOpenSound()
        }
        if (type == 3) {
            onOpenEnd()
        }
    }

    private fun onDoorTap(e: TouchEvent) {
        this.village.doorController.runFullSequence()
    }

    /**
     * If grandpa is busy and not walking, open_full starts now and two idle_full, close_full and
     * idle are queued behind it; if he is idle and not sitting he sits; otherwise nothing happens.
     */
    fun runFullSequence() {
        if (!village.grandpa.isIdle) {
            if (!village.grandpa.isWalking()) {
                playAnimation("open_full", 1f)
                playAnimation("idle_full", 1f, true)
                playAnimation("idle_full", 1f, true)
                playAnimation("close_full", 1f, true)
                playAnimation("idle", 1f, true)
            }
        } else if (!village.grandpa.isSitting()) {
            village.grandpa.sit()
        }
    }

    /**
     * A null entry is logged and yields null; otherwise the time scale and listener are set, and
     * update(0) applies the new pose at once.
     */
    fun playAnimation(animName: String, timeScale: Float, enqueue: Boolean = false): SpineTrackEntry? {
        val entry: SpineTrackEntry = spineObject.setAnimation(0, animName, false, enqueue)
        if (entry.isNull) {
            severe("===" + doorSprite.name + ": No door animation \"" + animName + "\" track:0")
            return null;
        } else {
            entry.timeScale = timeScale
            this.attachDoorListener(enqueue, entry, {type, name -> this.onDoorEvent(type, name)})
            spineObject.update(0f)
            return entry
        }
    }

    /**
     * Unlike resetToIdle, this also applies the idle pose immediately with update(0).
     */
    fun resetIdle() {
        spineObject.setAnimation(0, "idle", false)
        spineObject.update(0f)
        houseController.roomLight = false
    }

    fun subscribeCultureChanges() {
        landscape.context.locationTracker.locationEvent.remove(::onCultureChange)
    }

    fun hasAnimation(animationName: String): Boolean {
        return spineObject.state.hasAnimation(animationName)
    }

    /**
     * True with no current entry, no animation name, or a completed idle.
     */
    fun isIdle(): Boolean {
        val current = spineObject.state.getCurrent(0)
        if (current == null) {
            return true
        }
        val animationName = current.animationName ?: return true
        return animationName == "idle" && current.isComplete
    }

    fun isDoorOpen(): Boolean {
        return houseController.roomLight
    }

    fun playClose() {
        val entry = spineObject.setAnimation(0, "close", false)
        entry.setListener ({_, type, _, _ -> this.onCloseEvent(type)})
    }

    fun playOpen() {
        val entry = spineObject.setAnimation(0, "open", false)
        entry.setListener ({_, type, _, _ -> this.onOpenEvent(type)})
    }
}
