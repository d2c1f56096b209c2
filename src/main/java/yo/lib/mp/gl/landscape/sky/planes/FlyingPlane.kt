/*
 * Animates one plane sprite, made of a body, a blinking red light and a trace, along a straight
 * path inside a PlaneBox. The constructor builds the display tree, registers the plane with the
 * box and starts a move timer. Each move tick sets the position from elapsed time through
 * progress, and the plane disposes itself once progress reaches 1. Setting path or scale rebuilds
 * bounds, which is the path pushed back by the body width and forward by the trace width.
 * updateColors decides day or night, which switches the red light and its blink timer on or off.
 */
package yo.lib.mp.gl.landscape.sky.planes

import kotlin.math.PI
import rs.core.App
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.time.RsTimer
import rs.lib.mp.color.Color2
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.geom.LineSegment
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.gl.landscape.sky.model.SkyModel

class FlyingPlane(private val box: PlaneBox) {

    val container: DisplayObjectContainer

    lateinit var plane: DisplayObjectContainer
    lateinit var body: TextureBitmap
    lateinit var trace: TextureBitmap
    lateinit var redLightImage: TextureBitmap

    var scale: Float = 1f
        set(value) {
            field = value
            updateBounds()
            updateTransform()
        }

    var speed: Float = 100f

    /**
     * Reference time for progress; seek moves it into the past to jump the plane forward along its
     * flight.
     */
    private var startTime = App.currentTime
    /**
     * Tick interval is 40 ms divided by CoreConfig.density, for example 20 ms at density 2.
     */
    private val moveTimer = RsTimer((40f / CoreConfig.density).toLong())
    private val blinkTimer = RsTimer(1L) // started later, the delay is set on every tick

    var path = LineSegment(0f, 0f, 200f, 0f)
        set(value) {
            field = value
            updateBounds()
            updateTransform()
        }

    /**
     * progress and updateTransform interpolate along this stretched segment, not along path
     * itself.
     */
    private val bounds = LineSegment(0f, 0f, 0f, 0f)
    private val moveListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            updateTransform()
            // A tick only refreshes the position, because position depends on elapsed time and not
            // on the number of ticks.
            if (progress >= 1) {
                dispose()
            }
        }
    }

    private val blinkListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            redLightImage.isVisible = !redLightImage.isVisible
            val lightVisible = redLightImage.isVisible
            // The light stays on for 400 × density ms and off for 1000 × density ms; the timer is
            // cancelled and started again so that the next tick uses the new delay.
            blinkTimer.delay = ((if (lightVisible) 400 else 1000) * CoreConfig.density).toLong()
            blinkTimer.cancel()
            blinkTimer.start()
        }
    }

    val progress: Float get() {
        if (speed == 0f) return 0f
        // Seconds elapsed times speed over the bounds length. With density 1, 10000 ms elapsed,
        // speed 20 and bounds 400, this gives 10 × 20 / 400 = 0.5.
        return (App.currentTime - startTime) / CoreConfig.density / 1000 * speed / bounds.length()
    }

    private val color = Color2()

    init {
        // This must run first, because updateBounds reads the lateinit body and trace. The name
        // uses planeCount before addPlane, so it equals the number of planes already in the box.
        container = createPlane()
        moveTimer.tickEvent.add(moveListener)
        moveTimer.start()

        // The listener is attached here, but the blink timer only runs when updateColors sets
        // isRunning at night.
        blinkTimer.tickEvent.add(blinkListener)

        updateBounds()
        box.addPlane(this)
        updateTransform()
        updateColors()
    }

    private fun createPlane(): DisplayObjectContainer {
        val container = DisplayObjectContainer()
        container.name = "plane" + box.planeCount
        plane = DisplayObjectContainer()
        plane.name = "plane"
        container.addChild(plane)
        val atlas = box.classicSky.getAtlasTexture()
        var resolver = atlas.getTexture("plane1")
        body = TextureBitmap(resolver)
        // r scales the body to 15 units wide. The light's offsets and scale use the same factor,
        // so the light keeps its place on the body.
        val r = 15 / body.width * 1
        body.pivotX = 3.3f
        body.pivotY = 14.5f
        plane.addChild(body)
        body.scaleX = r
        body.scaleY = r

        resolver = atlas.getTexture("plane_red_light")
        redLightImage = TextureBitmap(resolver)
        redLightImage.x = 18.7f * r
        redLightImage.y = 7.8f * r
        redLightImage.pivotX = redLightImage.width / 2
        redLightImage.pivotY = redLightImage.height / 2
        plane.addChild(redLightImage)
        redLightImage.scaleX = r * 4
        redLightImage.scaleY = r * 4

        resolver = atlas.getTexture("plane_trace_1")
        trace = TextureBitmap(resolver)
        trace.x = 0f
        trace.y = trace.height / 2
        // Rotated half a turn so that the trace points away from the heading, behind the plane
        // origin.
        trace.rotation = -PI.toFloat()
        plane.addChild(trace)
        return container
    }

    private fun updateTransform() {
        val p = progress
        val container = plane
        // Normalises the angle into 0–360, so -10 becomes 350.
        val deg = (path.angle() + 360) % 360
        container.scaleX = scale
        container.scaleY = scale
        // For leftward headings, such as 175°, the sprite is flipped vertically so that it is not
        // upside down after the rotation.
        if (deg > 90 && deg < 270) container.scaleY = -container.scaleY
        container.x = bounds.start.coords()[0] + bounds.dx() * p
        container.y = bounds.start.coords()[1] + p * bounds.dy()
        container.rotation = (deg * PI / 180).toFloat()
    }

    private fun updateBounds() {
        val margin = body.width * plane.scaleX

        val dx = path.dx()
        val dy = path.dy()
        val length = path.length()
        // A zero-length path leaves bounds unchanged instead of dividing by zero.
        if (length == 0f) return
        // start moves back by the body length
        var x = -margin * dx / length
        var y = -margin * dy / length
        bounds.setStart(path.start.coords()[0] + x, path.start.coords()[1] + y)
        // end moves forward by the trace length
        val traceMargin = trace.width * plane.scaleX
        x = dx * traceMargin / length
        y = traceMargin * dy / length
        bounds.setEnd(path.end.coords()[0] + x, path.end.coords()[1] + y)
    }

    fun dispose() {
        // The move listener is removed first, so a tick cannot call dispose again.
        moveTimer.tickEvent.remove(moveListener)
        moveTimer.stop()
        blinkTimer.tickEvent.remove(blinkListener)
        blinkTimer.stop()
        if (container.parent == box) box.removeChild(container)
        // A second dispose reaches removePlane with a plane that is no longer listed, and
        // removePlane logs a severe message.
        box.removePlane(this)
    }

    fun seek(period: Float) {
        // Period is a fraction of the flight. With density 1, bounds 400 and speed 20, duration is
        // 20000 ms, so seek(0.5) moves startTime back 10000 ms.
        val duration: Float = bounds.length() / speed * 1000 * CoreConfig.density
        val elapsed: Long = (period * duration).toLong()
        startTime = App.currentTime - elapsed
        updateTransform()
    }

    fun setMoving(value: Boolean) {
        // Does nothing if the timer is already in the requested state.
        if (moveTimer.isRunning == value) return
        moveTimer.isRunning = value
    }

    fun updateColors() {
        // Night means sun altitude below -5°: altitude -6 gives -1, which is below 0. Tints are
        // taken from the sky colour and mist light at the box's vertical centre.
        val deg = box.skyModel.getSunAltitude() + 5.0
        val box = box
        val globalY = box.y + box.height / 2
        val skyColor = box.skyModel.getColorForHeight(globalY)
        val lightParticles = box.skyModel.mistCover.getAlphaColor(globalY, color)
        val lightAlpha = lightParticles.alpha
        // With no mist alpha there is no extra light; otherwise the mist colour is scaled by the
        // falloff of its alpha.
        val lightColor = if (lightAlpha == 0f) {
            0
        } else {
            ColorUtil.scale(lightParticles.color, SkyModel.computeFalloff(lightAlpha))
        }
        val nightBright = deg < 0.0
        val multiplier = ColorUtil.createColorTransform()
        var brightness = 0.3f
        // The body uses brightness 1 at night and 0.3 by day; the trace always uses 0.5.
        if (nightBright) brightness = 1f
        ColorUtil.applyLight(multiplier, skyColor, lightColor, brightness)
        body.setColorTransform(multiplier)
        brightness = 0.5f
        ColorUtil.applyLight(multiplier, skyColor, lightColor, brightness)
        trace.setColorTransform(multiplier)
        redLightImage.isVisible = nightBright
        blinkTimer.isRunning = nightBright
        if (nightBright) {
            // The red light is tinted from white, so it keeps its own colour apart from the mist
            // light.
            ColorUtil.applyLight(multiplier, 0xffffff, lightColor)
            redLightImage.setColorTransform(multiplier)
        }
    }

}
