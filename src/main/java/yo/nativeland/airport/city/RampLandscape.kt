/*
 * Animates small colored car lights moving along the ramp graphic. doInit inserts a container
 * directly above the ramp display object in its parent, copying its position and scale. It fills
 * the container with randomly placed CityDecoration dots and subscribes a timer listener that
 * slides each dot horizontally, wrapping it between 10 and 830 scaled units. Context changes
 * rebuild the whole set with fresh random positions, speeds and colors, choosing night or day
 * coloring from the sky. The timer runs only while the part is playing, and disposal stops it,
 * removes the dots and container, and drops the listener.
 */
package yo.nativeland.airport.city

import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.time.RsTimer
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class RampLandscape : LandscapePart("ramp_mc") {
    private lateinit var carLightsSprite: DisplayObjectContainer
    /**
     * Every dot currently in carLightsSprite; removeCarLights detaches them and replaces this
     * list.
     */
    private lateinit var carLights: ArrayList<CityDecoration>

    /**
     * The tick interval is 40 scaled by CoreConfig.timeFactor, and the listener divides each step
     * by the same factor.
     */
    private val timer = RsTimer((CoreConfig.timeFactor * 40f).toLong())

    init {
        setDistance(1500f)
    }

    private fun removeCarLights() {
        val n = carLights.size
        for (i in 0 until n) {
            val light = carLights[i]
            // Because of requireParent, every listed light must still be attached when this runs.
            light.requireParent().removeChild(light)
        }
        carLights = ArrayList()
    }

    /**
     * Places 20 lights named light_1_mc to light_20_mc, plus police_mc at night. Each starts at a
     * random x between 10 and 830 times the scale, the same range the listener wraps within.
     */
    private fun placeCarLights(night: Boolean) {
        val contentScale = getVectorScale()
        removeCarLights()
        var i = 0
        while (i < 20) {
            i += 1
            val light: CityDecoration = addCarLight("light_${i}_mc", night)
            light.x = RandomUtils.randomFloat(10f, 830f) * contentScale
            light.y = 0f
        }
        if (night) {
            val light = addCarLight("police_mc", night)
            light.x = RandomUtils.randomFloat(10f, 830f) * contentScale
            light.y = 0f
        }
    }

    private fun addCarLight(name: String, night: Boolean): CityDecoration {
        val texels = 2f
        val decoration = CityDecoration(texels * getVectorScale(), texels * getVectorScale())
        carLightsSprite.addChild(decoration)
        val random: Random = Random.Default
        // A coin flip sets the active state, which then decides both direction and night color.
        decoration.setActive(random.nextFloat() < 0.5f)
        // Base speed is 0.2 to 0.6 units per tick, with a 1 in 10 chance of exactly 1.
        var speed: Float = 0.2f + random.nextFloat() * 0.4f
        if (random.nextFloat() < 0.1f) {
            speed = 1f
        }
        speed *= getVectorScale()
        // height2 stores the signed per-tick velocity: active dots move right and inactive ones
        // move left.
        decoration.height2 = if (decoration.isActive()) speed else -speed
        carLights.add(decoration)
        // At night, direction decides the color: white for rightward dots and red for leftward
        // ones. By day, each dot takes a darkened random car color.
        val carLightColor = if (night) {
            if (decoration.isActive()) 0xFFFFFF else 0xFF0000
        } else {
            ColorUtils.shade(RandomUtils.randomElement(carColors), 0.2f)
        }
        decoration.color = carLightColor
        return decoration
    }

    private fun refreshCarLights() {
        updateCarLights()
    }

    private fun updateCarLights() {
        applyColorTransform(dob, 1500f)
        // The sprite gets its own light tint at distance 500 through three steps in order: request
        // the multiplier, fill it, then apply it.
        val colorMultiplier: FloatArray = carLightsSprite.requestColorTransform()
        getContext().findColorTransform(colorMultiplier, 500f, "light")
        carLightsSprite.applyColorTransform()
        val night: Boolean = getContext().sky.isNight()
        removeCarLights()
        placeCarLights(night)
    }

    private fun startTimer() {
        // Follows isPlay() rather than the doPlay argument.
        timer.setRunning(isPlay())
    }

    override fun onDispose() {
        timer.stop()
        removeCarLights()
        carLightsSprite.requireParent().removeChild(carLightsSprite)
        timer.tickEvent.remove(listener)
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged || delta.weatherChanged) {
            // reset
            refreshCarLights()
        } else if (delta.lightChanged) {
            updateCarLights()
        }
    }

    override fun doPlay(play: Boolean) {
        startTimer()
    }

    override fun doInit() {
        // Assumes the part's display object exists and already has a parent.
        val rampMc = checkNotNull(dob)
        val parent = rampMc.requireParent()
        val carLightsSprite = DisplayObjectContainer()
        carLightsSprite.name = "carLights_${rampMc.name}"
        val rampMcIndex = parent.children.indexOf(rampMc)
        // Index plus one puts the car lights directly above the ramp in draw order.
        parent.addChildAt(carLightsSprite, rampMcIndex + 1)
        carLightsSprite.x = rampMc.x
        carLightsSprite.y = rampMc.y
        carLightsSprite.scaleX = rampMc.scaleX
        carLightsSprite.scaleY = rampMc.scaleY
        this.carLightsSprite = carLightsSprite

        carLights = ArrayList()

        // carLights must exist before refreshCarLights runs, because it clears the list first.
        refreshCarLights()

        // The listener is added after the first placement, so every tick finds the list filled.
        timer.tickEvent.add(listener)
        startTimer()
    }

    private val listener: ObjectEventListener<RsTimer> = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            val contentScale: Float = getVectorScale()
            val len: Int = carLights.size
            for (i in 0 until len) {
                val light: CityDecoration = carLights[i]
                // Example at scale and timeFactor 1: x 829.8 with height2 0.5 becomes 830.3,
                // passes 830 and jumps back to 10.
                light.x = light.x + light.height2 / CoreConfig.timeFactor
                if (light.x > 830f * contentScale) {
                    light.x = 10f * contentScale
                } else if (light.x < 10f * contentScale) {
                    light.x = 830f * contentScale
                }
            }
        }
    }

    companion object {
        /**
         * Day colors for randomElement; repeated values take up more slots of the array it draws
         * from.
         */
        private val carColors = intArrayOf(0x10670E, 0x2B268B, 0x2B268B, 0x000000, 0x000000, 0x8762A3, 0xAA2610, 0xAA2610, 0xAA2610, 0xCB390C, 0x8D5E0D)
    }
}
