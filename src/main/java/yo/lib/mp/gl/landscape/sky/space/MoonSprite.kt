/*
 * Builds the moon from three atlas pieces, drawn back to front: a back disc, a body showing the
 * last phase frame, and a shadow that steps through the 16 phase frames. updatePhase turns a phase
 * value into a level and shows frame 15 minus that level, or hides body and shadow for a negative
 * level. setTint colours only the back and the shadow; the body is coloured by its colour
 * transform instead. When touch is enabled, the tap listener is attached on add and detached on
 * remove, and each tap moves the phase on.
 */
package yo.lib.mp.gl.landscape.sky.space

import java.util.ArrayList
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.FrameSequenceTexture
import rs.lib.mp.pixi.PointResolver
import rs.lib.mp.pixi.TextFormat
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchEvent
import yo.core.weather.PrecipitationScale

class MoonSprite(atlas: TextFormat) : DisplayObjectContainer() {
    private val ticker = TapListener()
    /**
     * Changed only by taps; calls to updatePhase from outside do not store their value here.
     */
    private var phase = 0.0f

    // Tapping the moon cycles through its phases
    private val tickListener = object : TapListener.TapHandler(){
        override fun onTap(e: TouchEvent) {
            phase += 0.05f
            // Each tap adds 0.05, so it takes about 21 taps to pass 1.02 and wrap back to 0.
            if (phase > 1.02) {
                phase = 0.0f
            }
            updatePhase(phase)
        }
    }

    private val back: TextureBitmap
    val body: TextureBitmap
    private val shadow: FrameSequenceTexture

    init {
        name = "Moon"
        if (rs.core.CoreConfig.touchEnabled) {
            isInteractive = true
        }

        val frames = ArrayList<PointResolver>()
        // Frames 0 to 15 are looked up by formatted index; a missing frame throws.
        for (i in 0 until 16) {
            frames.add(atlas.findTexture("moon_phase_" + rs.core.util.StringUtil.formatIndex(i))?:error("Required value was null."))
        }

        val back = TextureBitmap(atlas.findTexture("moon_back"))
        back.name = "back"
        back.pivotX = back.width / 2.0f
        back.pivotY = back.height / 2.0f
        addChild(back)
        this.back = back

        // The body always shows the last frame, 15.
        val body = TextureBitmap(frames[15])
        body.name = "body"
        body.pivotX = body.width / 2.0f
        body.pivotY = body.height / 2.0f
        body.flags = 1
        addChild(body)
        this.body = body

        // The shadow shares the same 16 frames as the body.
        val shadow = FrameSequenceTexture(frames.toTypedArray())
        shadow.name = "shadow"
        shadow.pivotX = shadow.width / 2.0f
        shadow.pivotY = shadow.height / 2.0f
        shadow.color = 0xffffff

        // The shadow is drawn 1.1 times larger, so it covers the body's edge.
        shadow.scale = 1.1f
        addChild(shadow)
        this.shadow = shadow
    }

    override fun doAdded() {
        super.doAdded()
        if (rs.core.CoreConfig.touchEnabled) {
            ticker.attach(this, tickListener)
        }
    }

    override fun doRemoved() {
        super.doRemoved()
        if (rs.core.CoreConfig.touchEnabled) {
            ticker.detach()
        }
    }

    fun setTint(tint: Int) {
        back.color = tint
        shadow.color = tint
    }

    fun updatePhase(p: Float) {
        // A negative level hides both body and shadow; otherwise level 0 shows frame 15 and level
        // 15 shows frame 0.
        val index = PrecipitationScale.INSTANCE.levelFor(p)
        val visible = index >= 0
        shadow.isVisible = visible
        body.isVisible = visible
        if (visible) {
            shadow.gotoFrame(15 - index)
        }
    }

    /**
     * Takes radians; MoonBox converts its degrees before the call.
     */
    fun setShadowRotation(value: Float) {
        shadow.rotation = value
    }
}
