/*
 * Mounts a bike clip onto a town man's armature and keeps it in step with him. attach does the
 * one-time setup: it grafts the bike into the armature display, moves the lamp and an optional
 * head light into the man's own space, and registers listeners for taps, context changes and
 * disposal. Each tap steps the man's size through a three-phase cycle via setSpeed, which also
 * derives the animation time scale and the wheelRotation that BikeRide reads every tick.
 * updateLights recolours the lamp and head light from the landscape context, and it does so only
 * when a landscape is present.
 */
package yo.nativeland.shared.town.bike

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.util.StringUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.BoyCreature
import yo.nativeland.shared.town.man.TownManCharacter

class Bike(private val spriteTree: SpriteTree, private val landscape: LandscapeView?, private val man: BaseMan, val bikeClip: DisplayObjectContainer) {
    private val lamp: DisplayObject
    private var phase = 0
    private var headLight: DisplayObject? = null
    private var tapListener: ObjectEventListener<Any?>? = null
    private var deltaListener: ObjectEventListener<Any?>? = null
    private var scale = 1f
    @JvmField
    var wheelRotation = 1f

    /**
     * Each step starts from the size the previous one set, so taps halve man.size, halve it again,
     * then quadruple it: size 2 becomes 1, then 0.5, then 2 again.
     */
    private val frameListener = ObjectEventListener<Any?> { _ ->
        var speed = if (phase % 3 == 0) man.size / 2 else 0f
        speed = if (phase % 3 == 1) man.size / 2 else speed
        speed = if (phase % 3 == 2) man.size * 4 else speed
        this.setSpeed(speed)
        phase++
    }

    init {
        // The lamp is fetched here because attach later moves it out of bikeClip and into the man.
        lamp = bikeClip.getChildByName("lamp")
    }

    fun attach() {
        if (man is BoyCreature) {
            scale = 0.95f
            bikeClip.scaleX = 0.7214391f
            bikeClip.scaleY = 0.7214391f
        }
        val manChar = man.body as TownManCharacter
        manChar.selectArmature("Bike")
        manChar.setTrackName("default")

        bikeClip.x = 0f
        bikeClip.y = 0f

        //attach bike to bones
        val armature = manChar.requireActiveArmature()
        val bone = armature.getBone("LegRight")
        val bike = bikeClip
        val parent = bone.slotDisplay
        val container = armature.display
        val boneDisplayObject = parent as DisplayObject
        val boneIndex = container.children.indexOf(boneDisplayObject)
        // Inserting right after the LegRight slot display puts the bike above that leg in draw
        // order and below every child that follows it.
        container.addChildAt(bike, boneIndex + 1)

        // The lamp goes from bike space to global and then to man space before it is reparented,
        // so it keeps its place on screen once it becomes the man's child.
        val point = Point2(lamp.x, lamp.y)
        var point2 = bike.localToGlobal(point, point)
        point2 = man.globalToLocal(point2, point2)
        lamp.x = point2.values[0]
        lamp.y = point2.values[1]
        man.addChild(lamp)

        val streetLife = landscape
        if (streetLife != null) {
            //create head light
            point.values[0] = -47.5f * man.speed
            point.values[1] = -82f * man.speed
            point2 = bike.localToGlobal(point, point)
            point2 = man.globalToLocal(point2, point2)

            val s = spriteTree.getDisplayObject("HeadLight")
            s.scaleX = man.speed
            s.scaleY = man.speed
            s.x = point2.values[0]
            s.y = point2.values[1]
            s.name = "head_light"
            s.alpha = 0.7f
            man.addChild(s)
            headLight = s
        }

        updateLights()

        val sounds = ArrayList<String>()
        for (i in 0..1) {
            val index = i + 1
            sounds.add("bike_bell-" + StringUtil.formatNumber(index))
        }
        man.tapSounds = sounds.toTypedArray()

        // Lights are recomputed only when the context reports that everything changed or that the
        // light changed.
        deltaListener = ObjectEventListener<Any?> { e ->
            val delta = (e as DeltaEvent).delta as ContextDelta
            if (!delta.allChanged && !delta.lightChanged) {
                return@ObjectEventListener
            }
            updateLights()
        }

        streetLife?.getContext()?.changeEvent?.addListener(deltaListener!!)

        // Registered on onDisposed below, it detaches the tap handler, itself and the context
        // listener, so no event keeps calling into a disposed man.
        tapListener = ObjectEventListener<Any?> { _ ->
            man.onTap.removeListener(frameListener)
            man.onDisposed.removeListener(tapListener!!)
            landscape?.getContext()?.changeEvent?.removeListener(deltaListener!!)
        }

        man.onDisposed.addListener(tapListener!!)
        man.onTap.addListener(frameListener)
    }

    fun setSpeed(s: Float) {
        man.size = s
        val scale = 1 / man.scale
        // k cancels the man's scale and speed: with s = 1, man.scale = 1 and man.speed = 2, k is
        // 0.5 and the time scale is 3.81 * 0.5 = 1.905.
        var k = scale / man.speed
        val animation = man.body.requireActiveArmature().animation
        animation.setTimeScale(3.81f * s * k)
        // The rate is converted from degrees to radians. With s, k, bikeClip.scaleX and scale all
        // 1 it is about -0.01745, and BikeRide multiplies it by dt.
        wheelRotation = (-1f * s * k / bikeClip.scaleX * this.scale * Math.PI / 180).toFloat()
        man.updateVx()
    }

    protected fun updateLights() {
        val streetLife = landscape ?: return
        // Depth over the projector zoom picks the colour level, as for the creatures.
        val lightLevel = man.worldZ / streetLife.projector.zoom
        val sky = streetLife.getContext().sky

        val lightHeadClip = headLight
        if (lightHeadClip != null) {
            // The head light shows only under a dark sky, but its colour is refreshed in both
            // cases.
            lightHeadClip.isVisible = sky.isDark
            lightHeadClip.requestColorTransform().let{
                streetLife.getContext().findColorTransform(it, lightLevel, "light")
                lightHeadClip.applyColorTransform()
            }

        }

        lamp.requestColorTransform().let{
            // The lamp stays visible and switches between the light and ground colour sets as the
            // sky changes.
            streetLife.getContext().findColorTransform(it, lightLevel, if(sky.isDark) "light" else "ground")
            lamp.applyColorTransform()
        }
    }
}
