/*
 * A room component that shows the day or night version of a house's front and back door to match
 * the room light. A tap swings the door between its two rotation limits and plays a panned sound.
 * Actors walking in through the door are parented under the current front clip, and they are
 * removed and disposed on unload. load finds the host clip and runs the first refresh, so it must
 * come before setNight, refresh or enterDoor. Each light change repeats the door swap and the
 * recolouring.
 */
package yo.nativeland.shared.town.house

import rs.core.severe
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.parts.house.ObjectRotator
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.lib.mp.gl.landscape.parts.house.RoomComponent
import yo.nativeland.shared.town.man.BaseMan
import kotlin.random.Random

class Door(room: Room, private val doorName: String = "door") :
    RoomComponent(room) {
    /**
     * The screen point used both for the sound pan and for where entering actors appear; it must
     * be set before a tap sound plays or enterDoor runs.
     */
    lateinit var enterScreenPoint: Point2
    /**
     * Half-width of the random horizontal spread given to entering actors.
     */
    @JvmField
    var doorWidth = 0
    private lateinit var hostMc: DisplayObjectContainer
    lateinit var currentMc: DisplayObjectContainer
        private set
    private var backMc: DisplayObject? = null
    /**
     * Toggled by taps: true rotates the door parts to their max and false to their min, whatever
     * the room light is.
     */
    private var night = false
    /**
     * Set by enterDoor and cleared only through setWalking; while it is set, taps are ignored.
     */
    private var actorEntered = false
    private var attached = false
    @JvmField
    var nightSoundName: String? = null
    @JvmField
    var daySoundName: String? = null
    private var hitRect: Rect2? = null
    val mainDoorPart = ObjectRotator()
    val leftDoorPart = ObjectRotator()
    private val dayDoorTap = TapListener()
    private val backDoorTap = TapListener()
    private val actors = ArrayList<LandscapeActor>()

    private val tapListener: TapListener.TapHandler = object : TapListener.TapHandler() {
        override fun onTap(e: TouchEvent) {
            // Each accepted tap flips night and plays the matching sound; if the door is unloaded,
            // setNight throws.
            if (isWalking()) return
            val night = !isNight()
            setNight(night)
            this@Door.playDoorSound(night)
        }
    }

    init {
        leftDoorPart.setMode(1)
        // Light changes pick the door clips again and recolour them; dispose unsubscribes.
        room.light.changeEvent.add(::onRoomLightSwitch)
    }

    private fun updateFrontDoor(night: Boolean) {
        var dayMc: DisplayObjectContainer? = hostMc.getChildByNameOrNull("door_day") as DisplayObjectContainer?
        if (dayMc == null) {
            throw IllegalStateException("door_day is null, host.name=${hostMc.name}")
        }
        val nightMc: DisplayObjectContainer? = hostMc.getChildByNameOrNull("door_night") as DisplayObjectContainer?
        if (nightMc != null) {
            dayMc.isVisible = !night
            nightMc.isVisible = night
            dayMc = if (night) nightMc else dayMc
        }
        // If it is the same clip as before, its listener is already attached, so nothing is
        // redone.
        if (this::currentMc.isInitialized && currentMc === dayMc) {
            return
        }
        if (dayDoorTap.isAttached()) {
            dayDoorTap.detach()
        }
        currentMc = dayMc
        // Computed once from the host size, e.g. a 40 by 80 host gives Rect2(0, 0, 40, 80).
        if (hitRect == null) {
            val o = Point2()
            DisplayUtils.getSize(hostMc, o)
            hitRect = Rect2(0f, 0f, o.values[0], o.values[1])
        }
        dayMc.isInteractive = true
        dayDoorTap.attach(dayMc, tapListener)
        updateDoorParts()
    }

    private fun updateBackDoor(night: Boolean) {
        val building = room.house.container
        val prefix = doorName
        // With doorName "door", the back clip is "door_back", or else "door_back_day"; if neither
        // exists it is only logged, but "door_back_night" must exist or checkNotNull throws.
        var dayMc = building.getChildByNameOrNull(prefix + "_back") as DisplayObjectContainer?
        if (dayMc == null) {
            dayMc = building.getChildByNameOrNull(prefix + "_back_day") as DisplayObjectContainer?
        }
        if (dayMc == null) {
            severe("door back not found, name=" + this.doorName)
            return
        }
        val nightMc = checkNotNull(building.getChildByNameOrNull(prefix + "_back_night") as DisplayObjectContainer?)
        dayMc.isVisible = !night
        nightMc.isVisible = night

        val mc = if (night) nightMc else dayMc
        // An unchanged clip keeps its listener; otherwise the old listener is detached before the
        // new clip is attached.
        if (backMc === mc) return

        if (backMc != null) {
            backDoorTap.detach()
        }
        backMc = mc
        mc.isInteractive = true
        backDoorTap.attach(mc, tapListener)
    }

    private fun updateDoorParts() {
        var doorMc = currentMc.getChildByNameOrNull("door")
        val left = currentMc.getChildByNameOrNull("door_left")
        val right = currentMc.getChildByNameOrNull("door_right")
        // door_right, when present, replaces door as the main part; door_left, if present, drives
        // the second rotator.
        if (right != null) {
            doorMc = right
        }
        if (doorMc != null) {
            mainDoorPart.setTarget(doorMc)
            if (night) {
                mainDoorPart.rotateToMax()
            } else {
                mainDoorPart.rotateToMin()
            }
        }
        if (left != null) {
            leftDoorPart.setTarget(left)
            if (night) {
                leftDoorPart.rotateToMax()
            } else {
                leftDoorPart.rotateToMin()
            }
        }
    }

    private fun playDoorSound(night: Boolean) {
        // Without a sound handle on the house context, the tap is silent.
        val suite = room.house.context.soundHandle ?: return
        val name = if (night) nightSoundName else daySoundName
        // Stereo pan from -1 (left) to 1 (right)
        val x = enterScreenPoint.values[0] / room.house.view.width * 2 - 1
        suite.play("core/" + name, 1f, x, 0)
    }

    private fun refreshDoorState() {
        // Both doors follow room.light.lit, not the tap-driven night flag.
        val roomNight = room.light.lit
        updateFrontDoor(roomNight)
        updateBackDoor(roomNight)
    }

    private fun onRoomLightSwitch(o: Any?) {
        refreshDoorState()
        refresh()
    }

    fun enterDoor(man: BaseMan) {
        // Takes the man off the street life before he is moved under the door clip.
        if (man.streetLife.hasMan(man)) {
            man.streetLife.removeActor(man)
        }
        man.setWeatherAware(false)
        man.bodyAccess.selectArmature("Front")
        val point = Point2(0f, 0f)
        // The offset is doorWidth*2*(0.5-r) for r in [0,1): doorWidth 20 and r 0.25 give +10, so
        // men land within doorWidth of the point on either side.
        point.values[0] = enterScreenPoint.values[0] + doorWidth * 2 * (0.5f - Random.nextFloat())
        point.values[1] = enterScreenPoint.values[1]
        // The point is in street container space; passing through global space puts it into
        // currentMc's local space, where addActor parents him.
        val globalPoint = man.streetLife.container.localToGlobal(point)
        val localPoint = currentMc.globalToLocal(globalPoint)
        man.worldX = localPoint.values[0]
        man.worldY = localPoint.values[1]
        this.addActor(man)
        man.direction = 4
        this.actorEntered = true
        man.setWalking(true)
        man.setRoaming(false)
    }

    @Suppress("USELESS_ELVIS")
    override fun load() {
        this.attached = true
        hostMc = room.house.container
        // A child named doorName inside the house container becomes the host; if there is none,
        // the container itself is used.
        hostMc = hostMc.getChildByNameOrNull(doorName) as DisplayObjectContainer?
            ?: hostMc

        refreshDoorState()
    }

    override fun unload() {
        this.attached = false
        if (dayDoorTap.isAttached()) {
            dayDoorTap.detach()
        }
        if (backMc != null) {
            backDoorTap.detach()
        }
        backMc = null
        // Each pass takes the current last actor, and removeActor shrinks the list, so n passes
        // empty it; actors already disposed are logged but still go through removal and dispose.
        val n = actors.size
        var actor: LandscapeActor
        for (i in 0 until n) {
            actor = actors[actors.size - 1]
            if (actor.isDisposed) {
                severe("Door.dispose(), actor is disposed, actor=" + actor)
            }
            removeActor(actor)
            actor.dispose()
        }
    }

    override fun dispose() {
        room.light.changeEvent.remove(::onRoomLightSwitch)
        mainDoorPart.stop()
        leftDoorPart.stop()
        super.dispose()
    }

    override fun onVisibilityChanged(visible: Boolean) {
        mainDoorPart.setActive(visible)
        leftDoorPart.setActive(visible)
    }

    override fun refresh() {
        // Recolours each door piece under currentMc with colorTransform; glass inside container
        // pieces and the back door get airColorTransform while the room is lit. This needs
        // currentMc, so load must have run.
        val roomNight: Boolean = room.light.lit
        val host: DisplayObjectContainer = currentMc
        var body: DisplayObject? = host.getChildByNameOrNull("door")
        var left: DisplayObject? = host.getChildByNameOrNull("door_left")
        var right: DisplayObject? = host.getChildByNameOrNull("door_right")
        val top: DisplayObject? = host.getChildByNameOrNull("door_top")
        var glass: DisplayObject? = null
        if (body != null) {
            // A container piece must hold a "body" child, otherwise it throws; a bitmap piece is
            // tinted directly.
            if (body !is TextureBitmap) {
                val container = body as DisplayObjectContainer
                body = container.getChildByNameOrNull("body")
                if (body != null) {
                    glass = container.getChildByNameOrNull("glass")
                }
            }
            if (body == null) {
                throw IllegalStateException("Required value was null.")
            }
            body.setColorTransform(colorTransform)
            glass?.setColorTransform(if (roomNight) airColorTransform else colorTransform)
        }
        // The frame comes from the host as door_frame, or else from the current clip as frame, and
        // it never takes taps.
        val frame: DisplayObject? = hostMc.getChildByNameOrNull("door_frame") as TextureBitmap?
            ?: host.getChildByNameOrNull("frame") as TextureBitmap?
        frame?.isInteractive = false
        if (left != null) {
            if (left !is TextureBitmap) {
                val container = left as DisplayObjectContainer
                left = container.getChildByNameOrNull("body")
                if (left != null) {
                    glass = container.getChildByNameOrNull("glass")
                }
            } else {
                glass = null
            }
            // Unlike the other pieces, a left door without a body only logs and stops, which
            // leaves right, top, frame and back untinted.
            if (left == null) {
                severe("Door, body is null")
                return
            }
            left.setColorTransform(colorTransform)
            glass?.setColorTransform(if (roomNight) airColorTransform else colorTransform)
        }
        if (right != null) {
            if (right !is TextureBitmap) {
                val container = right as DisplayObjectContainer
                right = container.getChildByNameOrNull("body")
                if (right != null) {
                    glass = container.getChildByNameOrNull("glass")
                }
            } else {
                glass = null
            }
            if (right == null) {
                throw IllegalStateException("Required value was null.")
            }
            right.setColorTransform(colorTransform)
            glass?.setColorTransform(if (roomNight) airColorTransform else colorTransform)
        }
        if (top != null) {
            var b: Boolean
            // A bitmap top has no glass of its own, so b keeps glass left over from an earlier
            // piece from being tinted again.
            if (top !is TextureBitmap) {
                val container = top as DisplayObjectContainer
                body = container.getChildByNameOrNull("body")
                if (body != null) {
                    glass = container.getChildByNameOrNull("glass")
                }
                if (body == null) {
                    throw IllegalStateException("Required value was null.")
                }
                body.setColorTransform(colorTransform)
                b = false
            } else {
                body = top
                body.setColorTransform(colorTransform)
                b = true
            }
            if (!b) {
                glass?.setColorTransform(if (roomNight) airColorTransform else colorTransform)
            }
        }
        if (frame != null) {
            frame.setColorTransform(colorTransform)
        }
        backMc?.setColorTransform(if (roomNight) airColorTransform else colorTransform)
    }

    fun addActor(actor: LandscapeActor) {
        // Index 0 puts the actor beneath the clip's other children.
        this.currentMc.addChildAt(actor, 0)
        this.actors.add(actor)
    }

    fun isAttached(): Boolean {
        return this.attached
    }

    fun isNight(): Boolean {
        return this.night
    }

    fun isWalking(): Boolean {
        return this.actorEntered
    }

    fun setWalking(value: Boolean) {
        actorEntered = value
    }

    fun removeActor(actor: LandscapeActor) {
        // Unparents the actor if it has a parent and drops it from the list; an actor that is not
        // in the list is only unparented.
        actor.parent?.removeChild(actor)
        this.actors.remove(actor)
    }

    fun setNight(value: Boolean) {
        // Ignored once disposed; throws if the door is not loaded; does nothing if the state is
        // unchanged.
        if (isDisposed) return
        if (!attached) {
            error("Door is not attached")
        }
        if (this.night == value) return
        this.night = value
        this.updateDoorParts()
    }
}
