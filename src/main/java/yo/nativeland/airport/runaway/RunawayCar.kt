/*
 * Builds one car from the scene's RunawayCar art when attached and adds a beacon light effect to
 * it. On every renderer frame it ticks the actor, its run script and the light. CarsPart positions
 * the actor and then calls createScript, whose finish callback hands the car back to CarsPart for
 * disposal. Light and context changes re-tint the car and the beam. Disposal removes the frame
 * listener and disposes the script and the light.
 */
package yo.nativeland.airport.runaway

import rs.core.event.ObjectEventListener
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.PanningSoundScript
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.shared.effects.beaconLight.BeaconLightEffect

class RunawayCar : LandscapePart() {

    private val tickListener = ObjectEventListener<Any?> {
        val dt = landscapeContext.renderer.ticker.deltaMs
        actor.tick(dt)
        script?.tick(dt)
        beaconLight.tick(dt)
    }

    lateinit var actor: Actor
        private set
    private lateinit var beaconLight: BeaconLightEffect

    private var script: Script? = null

    override fun doAttach() {
        // Without the art, actor, dob and beaconLight stay unset; CarsPart sees the null dob and
        // disposes the car.
        var mc = findDob("RunawayCar") ?: return
        actor = Actor(mc)
        dob = actor
        checkNotNull(parent).container.addChild(actor)

        var lampTexture = findDob("BeaconLight_Lamp") as TextureBitmap
        var rayTexture = findDob("BeaconLight_Ray") as TextureBitmap
        rayTexture.setSourceIndex(2)

        beaconLight = BeaconLightEffect(lampTexture, rayTexture)
        actor.addChild(beaconLight)
        beaconLight.name = "beaconLight_mc"

        var scale = scale
        beaconLight.setBeamScale(scale)
        // The beam length works out to about 106.7, and the light's scale to 700/750, about 0.933.
        beaconLight.setBeamLength(3200f / 30f)
        beaconLight.setSpeed(10f)
        beaconLight.y = scale * -14f
        beaconLight.scaleX = 700f / 750f
        beaconLight.scaleY = beaconLight.scaleX
        updateLight()

        // The listener is registered last, so the per-frame handler never runs before actor and
        // beaconLight are set.
        landscapeContext.renderer.ticker.onTick.addListener(tickListener)
    }


    override fun onDispose() {
        landscapeContext.renderer.ticker.onTick.removeListener(tickListener)

        script?.dispose()

        // The light is set only when doAttach found the art, so it is checked before disposal.
        if (::beaconLight.isInitialized) {
            beaconLight.dispose()
        }
    }

    override fun doContextChange(delta: ContextDelta) {
        // This is skipped when the art was missing, since updateLight needs both the actor and the
        // light.
        if (::beaconLight.isInitialized && (delta.allChanged || delta.lightChanged)) {
            updateLight()
        }
    }

    /**
     * Handle stage active state change
     */
    override fun setActive(b: Boolean) {
        script?.play = b
    }


    private fun updateLight() {
        applyColorTransform(actor.content, 200f)
        // The ray is tinted first and then combined with the transform the context finds under
        // "light", so the beam follows the scene lighting.
        ColorUtil.setTint(beaconLight.rayColorTransform, 0xffb834)

        var colorTransform = PixiStage.getCurrent().colorMultiplier
        landscapeContext.findColorTransform(colorTransform, 100f, "light")
        ColorUtil.combine(beaconLight.rayColorTransform, colorTransform)

        beaconLight.refresh()
    }

    private fun onRunFinish(finishedScript: Script) {
        val script = script
        // A cancelled run (the car disposed) is not reported.
        if (script != null && script.isCancelled) {
            return
        }
        (parent as CarsPart).onRunFinished(this)
    }

    /**
     * Creates the run script, its callback is called when the script is finished
     */
    fun createScript() {
        // Any previous script is disposed first, so a second call restarts the run instead of
        // running two scripts.
        script?.dispose()
        val script = PanningSoundScript(actor)
        script.minX = 0f
        // The script spans the full stage width, from 0 to stage.width.
        script.maxX = stage.width.toFloat()
        // The script starts playing or paused to match the part's current play state, and
        // setActive toggles it later.
        script.play = isPlay
        this.script = script
        script.onFinishCallback = ::onRunFinish
        script.start()
    }
}
