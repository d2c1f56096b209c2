package yo.lib.mp.gl.landscape.parts

import rs.core.event.FunctionSignal
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A piece of ground at a distance, tinted by the landscape's light and fog for that distance.
 * With useWinter it takes the snow tint in winter.
 */
open class GroundPart2(name: String?, distance: Float) : LandscapePart(name) {
    var useWinter = false
    private var groundAlpha = 1f

    /**
     * The tint the part takes: "ground", or "light" for a board lit like the windows.
     */
    private var colorName = "ground"

    /**
     * The part's tap area in its own units; with one set, taps on the part reach touchSignal.
     */
    var hitRect: Rect2? = null
    val touchSignal = FunctionSignal<TouchEvent>()
    private val tap = TapListener()

    fun setColorName(value: String) {
        colorName = value
    }

    init {
        setDistance(distance)
    }

    /** An underlay is drawn below every other object of its container. */
    private var underlay = false

    fun setUnderlay(value: Boolean) {
        underlay = value
    }

    override fun doAttach() {
        val dob = dob
        val container = dob?.parent
        if (underlay && container != null) {
            container.removeChild(dob)
            container.addChildAt(dob, 0)
        }
        val rect = hitRect
        if (dob != null && rect != null) {
            dob.hitRect = rect
            dob.isInteractive = true
            tap.attach(dob, object : TapListener.TapHandler() {
                override fun onTap(e: TouchEvent) = touchSignal.fire(e)
            })
        }
        applyGroundColor()
    }

    override fun doDetach() {
        if (tap.isAttached()) tap.detach()
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged || delta.lightChanged || useWinter && delta.dayChanged) applyGroundColor()
    }

    /**
     * The ground's opacity (a shadow is half transparent).
     */
    fun setGroundAlpha(value: Float) {
        groundAlpha = value
        if (isAttached) applyGroundColor()
    }

    protected open fun applyGroundColor() {
        val dob = dob ?: return
        val type = if (useWinter && context.momentEvent.getSeasonId() == "winter") "snow" else colorName
        val ct = dob.requestColorTransform()
        context.findColorTransform(ct, distance, type)
        // Index 3 is the alpha multiplier of a colour transform.
        ct[3] *= groundAlpha
        dob.applyColorTransform()
    }
}
