/*
 * Builds the village house display from a sprite tree loaded from disk and changes its look by
 * location region. Once preloading succeeds, onPreloadComplete stores the tree, picks the region's
 * house container as the root and subscribes to region changes. Each later change rebuilds the
 * rooms in place on a new container. Room setup puts a HouseDoor in room w2, and color changes
 * tint the roof and show the snow cap only in winter.
 */
package yo.nativeland.village.house

import rs.core.FloatRange
import rs.core.log
import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import yo.lib.mp.gl.landscape.context.LocationRegionTracker
import yo.lib.mp.gl.landscape.parts.house.HouseRooms
import yo.lib.mp.gl.landscape.parts.village.FireSmoke

class VillageHousePart(roomScale: Float) : HouseRooms("house", roomScale) {
    lateinit var houseMc: rs.lib.mp.pixi.DisplayObjectContainer

    /**
     * Set in onRoomsReset; reading it, or houseDoor, before then throws, as with any lateinit.
     */
    lateinit var door: HouseDoor

    /** The door the door controller lights and darkens. */
    val houseDoor: HouseDoor
        get() = door

    lateinit var spriteTree: SpriteTree

    /**
     * Russia and CIS use the VillageHouse sprite, and West uses WesternHouse. On first load there
     * is no old root, so only the reference is set. Later, if the old root sits in a parent, four
     * steps run in this order: the rooms are detached, the old container is removed, the new one
     * is added to that parent, and the rooms are re-initialised on it.
     */
    private fun reflectCulture2() {
        val region = landscape.context.locationTracker.region
        log("reflectCulture(), $region")
        val name: String = when (region) {
            LocationRegionTracker.Region.RUSSIA, LocationRegionTracker.Region.CIS -> "VillageHouse"
            LocationRegionTracker.Region.WEST -> "WesternHouse"
        }
        houseMc = spriteTree.getDisplayObject(name) as DisplayObjectContainer
        val oldRoot = rootContainer
        rootContainer = houseMc
        if (oldRoot !== null) {
            val parent = oldRoot.parent
            if (parent != null) {
                detachRooms()
                parent.removeChild(oldRoot)
                parent.addChild(houseMc)
                initRooms(houseMc)
            }
        }
    }

    private fun onCultureChange(cultureChange: LocationRegionTracker) {
        reflectCulture2()
    }

    /**
     * Needs a root, so onPreloadComplete must already have run reflectCulture2; otherwise
     * checkNotNull throws.
     */
    override fun buildDisplay(): DisplayObject {
        val container = DisplayObjectContainer()
        container.addChild(checkNotNull(rootContainer))
        return container
    }

    override fun createPreloadTask(): Task2 = SpriteTreeDiskLoadTask(dobTree, landscape.landscapePath + "/house", 4)

    override fun onEnable() {
        super.onEnable()
        // Removing before adding keeps a single subscription, since onPreloadComplete adds the
        // same handler.
        if (isPreloaded()) {
            landscape.context.locationTracker.locationEvent.remove(::onCultureChange)
            landscape.context.locationTracker.locationEvent.add(::onCultureChange)
        }
    }

    override fun initParts() {
        super.initParts()
        val fireSmoke = FireSmoke(scale)
        // Offsets the fire smoke by 51 on x and 0 on z.
        fireSmoke.xOffset = 51f
        fireSmoke.zOffset = 0f
        add(fireSmoke)
    }

    /**
     * w1 and w3 are fetched from the factory as they are, w2 receives the door component and w4 is
     * dropped.
     */
    override fun onRoomsReset() {
        roomFactory.getRoom("w1")
        val w2 = roomFactory.getRoom("w2")
        door = HouseDoor(w2)
        w2.addChild(door)
        roomFactory.getRoom("w3")
        roomFactory.removeRoom("w4")
    }

    override fun onColorsChanged(darkColorTransform: FloatArray, colorTransform: FloatArray, forSnow: Boolean) {
        val roofTop = (root.getChildByNameOrNull("roof_top"))
        roofTop?.setColorTransform(darkColorTransform)
        val snowTop = (root.getChildByNameOrNull("snow_top"))
        if (snowTop != null) {
            // Visibility also gates coloring: the snow transform is looked up only while the cap
            // shows.
            snowTop.isVisible = season == "winter"
            if (snowTop.isVisible) {
                val snowCt = snowTop.requestColorTransform()
                landscapeContext.findColorTransform(snowCt, scale, "snow")
                snowTop.applyColorTransform()
            }
        }
    }

    override fun removeDoor() {
        super.removeDoor()
        val door = root.getChildByNameOrNull("door")
        if (door != null) {
            root.removeChild(door)
        }
    }

    override fun onPreloadComplete(preloadTask: Task2) {
        // A failed load returns early, leaving spriteTree unset and no region subscription.
        if (!preloadTask.isSuccess()) return
        val tree = (preloadTask as SpriteTreeDiskLoadTask).spriteTree as SpriteTree
        this.spriteTree = tree
        reflectCulture2()
        landscape.context.locationTracker.locationEvent.add(::onCultureChange)
    }

    companion object {
        val housePosition = FloatRange(-400f, 164f)
    }
}

/** The village landscape names its house part VillageHouse. */
typealias VillageHouse = VillageHousePart
