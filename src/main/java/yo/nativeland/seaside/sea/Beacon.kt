/*
 * Shows a beacon lamp at night by creating a BeaconLightEffect next to the beacon's display object
 * when the sky turns night, and disposing it when the sky turns day. Attach and each light or full
 * context change run toggleLight and then updateBody, which tints the body and the ray from the
 * sea's wave heights. Layout moves the light to follow the beacon, and each renderer tick advances
 * the light's animation.
 */
package yo.nativeland.seaside.sea

import kotlin.random.Random
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.shared.effects.beaconLight.BeaconLightEffect

class Beacon : LandscapePart("beacon_mc") {
    private var light: BeaconLightEffect? = null
    /**
     * NaN means no fixed azimuth, so createLight then picks a random one in [0, 360).
     */
    private var angle = Float.NaN

    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            // By day light is null, so the tick does nothing.
            val deltaMs = context.renderer.ticker.deltaMs
            light?.tick(deltaMs)
        }
    }

    private fun createLight(): BeaconLightEffect {
        // The light is added to the parent of the beacon's display object, beside the beacon
        // rather than inside it.
        val pixiParent = requireDob().requireParent()
        val lampTexture = findDob("BeaconLight_Lamp") as TextureBitmap
        val rayTexture = findDob("BeaconLight_Ray") as TextureBitmap
        rayTexture.setSourceIndex(2)
        val light = BeaconLightEffect(lampTexture, rayTexture)
        pixiParent.addChild(light)
        light.setBeamScale(vectorScale)
        // Beam length grows with vectorScale: at scale 2 it is 900.
        light.setBeamLength(450 * vectorScale)
        val a = angle
        // A value set by setAngle is used as given, and NaN falls back to a random angle.
        light.setAzimuth(if (!a.isNaN()) a else Random.nextFloat() * 360)
        light.scaleX = 0.4f
        light.scaleY = 0.4f
        return light
    }

    private fun updateLightPosition() {
        val light = this.light ?: return
        val beacon = requireDob()
        // Lamp offset from the beacon is (3, 5) in vector units, scaled like the art.
        light.x = beacon.x + 3 * vectorScale
        light.y = beacon.y + 5 * vectorScale
    }

    private fun updateLight() {
        // Toggling first lets updateBody tint a light created in this same call.
        toggleLight()
        updateBody()
    }

    private fun updateBody() {
        val body = container.getChildByName("body_mc")
        val heights = Sea.getWaveHeights()
        // The body is tinted from the third wave height and the ray from the first.
        context.findColorTransform(body.requestColorTransform(), heights[2])
        body.applyColorTransform()

        val light = light
        if (light != null) {
            val color = light.rayColorTransform
            context.findColorTransform(color, heights[0], "light")
            // Refresh after the ray's transform changes so the new color is applied.
            light.refresh()
        }
    }

    private fun toggleLight() {
        val night = context.sky.isNight()
        val exist = light != null
        // Returns when light already exists exactly at night, so repeated calls never create a
        // second light.
        if (exist == night) return

        if (!night) {
            light?.dispose()
            light = null
        } else {
            light = createLight()
            // A new light is placed at once rather than waiting for the next doLayout.
            updateLightPosition()
        }
    }

    override fun doAttach() {
        updateLight()
        context.renderer.ticker.onTick.add(tickListener)
    }

    override fun onDispose() {
        context.renderer.ticker.onTick.remove(tickListener)
        light?.dispose()
        light = null
    }

    override fun doContextChange(delta: ContextDelta) {
        // Only full or light changes can switch day and night, so other changes are ignored.
        if (!(delta.allChanged || delta.lightChanged)) return
        updateLight()
    }

    override fun doLayout() {
        super.doLayout()
        // super.doLayout runs first so the light is placed from the beacon's updated position.
        updateLightPosition()
    }

    fun setAngle(value: Float) {
        // An existing light keeps its azimuth, and only the next light created uses this value.
        angle = value
    }
}
