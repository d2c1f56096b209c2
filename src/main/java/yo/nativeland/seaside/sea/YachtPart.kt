package yo.nativeland.seaside.sea

import kotlin.random.Random
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.lib.mp.gl.actor.PanningSoundScript
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A yacht of the given kind (0 to 2, also its channel) sailing across the sea under SeaPart. When it
 * has crossed, SeaPart disposes it and spawns the next one.
 */
class YachtPart(private val kind: Int) : LandscapePart() {
    private var boat: Boat? = null
    private var script: PanningSoundScript? = null

    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            script?.tick(context.renderer.ticker.deltaMs)
        }
    }

    /**
     * The yacht's sprite, Yacht0 to Yacht2 in the landscape's sprite tree, put on the channel of its
     * kind; none leaves dob null and SeaPart drops the yacht.
     */
    override fun getContent(): DisplayObject? {
        val sea = (parent as SeaPart).sea
        val dob = createDob("Yacht$kind") ?: return null
        val boat = Boat(dob)
        boat.projector = sea.colorFilter
        sea.channels[kind].addChild(boat)
        this.boat = boat
        return boat
    }

    /**
     * Puts the yacht at the edge it sails away from.
     */
    fun placeBoat() {
        launch(false)
    }

    /**
     * An initial yacht starts anywhere on its channel, a later one at the edge it sails away from.
     */
    fun launch(isInitial: Boolean) {
        val boat = boat ?: return
        val params = Sea.channelParams[kind]
        val scale = vectorScale
        boat.worldZ = RandomUtils.randomFloatBetween(params.offsetX, params.offsetY)
        boat.worldY = Sea.seaBaseY * scale
        // Yachts sail slower than cutters, in either direction.
        val speed = RandomUtils.randomFloatBetween(1f, 3f) * scale
        boat.setSpeed(if (Random.nextBoolean()) speed else -speed)
        val script = PanningSoundScript(boat)
        val margin = 100 * scale
        script.minX = params.originX * scale - margin
        script.maxX = params.originY * scale + margin
        boat.screenX = if (isInitial) RandomUtils.randomFloatBetween(script.minX, script.maxX) else if (boat.vx > 0f) script.minX else script.maxX
        script.onFinishCallback = ::onSailFinish
        script.play = isPlay
        this.script = script
        script.start()
        context.renderer.ticker.onTick.add(tickListener)
    }

    private fun onSailFinish(finished: Script) {
        if (finished.isCancelled) return
        (parent as SeaPart).onMomentChanged(this)
    }

    override fun doPlay(play: Boolean) {
        script?.play = play
    }

    override fun onDispose() {
        if (script != null) context.renderer.ticker.onTick.remove(tickListener)
        script?.cancel()
        script = null
        boat?.let { it.parent?.removeChild(it) }
        boat = null
    }
}
