package yo.nativeland.seaside.sea

import kotlin.random.Random
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.lib.mp.gl.actor.PanningSoundScript
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.script.Script
import rs.lib.mp.sound.Sound
import rs.lib.mp.sound.SoundFactory
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * index selects both the channel in sea.channels and its entry in Sea.channelParams.
 */
class Cutter(private val index: Int): LandscapePart() {
    lateinit var boat: Boat
        private set
    private var script: Script? = null
    private lateinit var motorSoundLoop: Sound

    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            val deltaMs = context.renderer.ticker.deltaMs
            // script is only assigned in spawn, so spawn must run before the first tick.
            checkNotNull(script).tick(deltaMs)
        }
    }

    override fun doInit() {
        motorSoundLoop = SoundFactory.create(soundManager, "core/cutter_loop.ogg")
        val sea = parent as CuttersPart
        val channel = sea.sea.channels[index]
        // Without a sprite, onInit stops here and boat and root stay unset. CuttersPart
        // checks root and discards such a cutter.
        val texture = createDob("Cutter") as TextureBitmap? ?: return
        boat = Boat(texture)
        boat.scale = 3.5f
        boat.projector = sea.sea.colorFilter
        channel.addChild(boat)
        dob = boat
        root = boat
        context.renderer.ticker.onTick.add(tickListener)
    }

    override fun onDispose() {
        motorSoundLoop.dispose()
        context.renderer.ticker.onTick.remove(tickListener)
        script?.cancel()
        script = null
    }

    override fun doContextChange(delta: ContextDelta) {
        if (!(delta.allChanged || delta.lightChanged)) return
        addSnow()
    }

    override fun doPlay(value: Boolean) {
        script?.play = value
    }

    private fun onFloatFinish(finishedScript: Script) {
        // A cancelled script belongs to a disposed cutter and must not release it again.
        if (checkNotNull(script).isCancelled) return
        val sea = parent as CuttersPart
        sea.releaseCutter(this)
    }

    private fun randomSpeed(): Float {
        val v = RandomUtils.randomFloatBetween(5f, 10f)
        // Magnitude is 5 to 10, with either direction equally likely.
        return if (Random.nextFloat() < 0.5f) -v else v
    }

    private fun addSnow() {
        val v = checkNotNull(root)
        context.findColorTransform(v.requestColorTransform(), boat.worldZ, "snow")
        v.applyColorTransform()
    }

    fun spawn(isInitial: Boolean = false) {
        val scale = vectorScale

        val parallax = Sea.channelParams[index]
        // The value drawn between offsetX and offsetY is used as depth (world Z), not as a screen
        // position.
        val screenX = RandomUtils.randomFloatBetween(parallax.offsetX, parallax.offsetY)
        boat.worldZ = screenX
        boat.reflectZ()

        boat.setSpeed(randomSpeed() * scale)

        addSnow()

        boat.worldY = Sea.seaBaseY * scale

        val script = PanningSoundScript(boat)

        this.script = script
        // A margin of 100 vector units lets the boat start and finish off-screen. The same width
        // is used for the sound fade.
        val m = 100 * scale
        script.play = isPlay
        script.minX = parallax.originX * scale - m
        script.maxX = parallax.originY * scale + m
        script.screenWidth = landscapeView.screenWidth
        script.fadeWidth = m
        // volume is relative to the first channel's depth
        val firstZ = Sea.channelParams[0].offsetX
        // For example, firstZ 10 and depth 20 give 100 / 400 * 0.5 = 0.125. At the first channel's
        // depth the volume is 0.5.
        script.volume = firstZ * firstZ / (screenX * screenX) * 0.5f
        script.sound = motorSoundLoop
        // Initial cutters appear anywhere in range. Later ones enter from the edge they move away
        // from.
        val x = if (isInitial) {
            RandomUtils.randomFloatBetween(script.minX, script.maxX)
        } else {
            if (boat.vx > 0f) script.minX else script.maxX
        }
        boat.screenX = x
        // The callback is set before start so that a finish is always reported.
        script.onFinishCallback = ::onFloatFinish
        script.start()
    }
}
