/*
 * Keeps at most one BirdsNest flock for the part. Attaching, and any light or full context change,
 * calls updateBirds, which derives a bird count from night and weather. setBirdsVisible then
 * spawns a nest or disposes it to match that count. The nest follows the part's play state and
 * takes its colors from the context, using the part's size as the distance.
 */
package yo.lib.mp.gl.landscape.parts

import kotlin.math.floor
import kotlin.math.min
import kotlin.random.Random
import rs.lib.mp.pixi.FrameSequenceTexture
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.birds.BirdsNest

/**
 * size serves both as the part's distance and as the divisor of the birds' speed.
 */
class BirdsPart(size: Float, name: String?, visualName: String?) : LandscapePart(name, visualName) {
    private var bird: BirdsNest? = null
    private var birdCount = 0
    var type = "crow"
    var offsetX = 0f
    var offsetY = 0f

    /** How high above its ground line the flock flies. */
    fun setFlightHeight(value: Float) {
        // Stored negated because offsetY is added to the flight line's y, so a larger height gives
        // a smaller y.
        offsetY = -value
    }
    private val size: Float

    init {
        this.size = size
        setDistance(size)
    }

    /**
     * Detaching disposes the nest, so the next attach spawns a fresh one.
     */
    override fun doDetach() {
        setBirdsVisible(false)
    }

    override fun doContextChange(delta: ContextDelta) {
        if (!delta.allChanged && !delta.lightChanged) return
        updateBirds()
    }

    override fun doAttach() {
        updateBirds()
    }

    override fun doPlay(play: Boolean) {
        val bird = bird ?: return
        // Reads isPlay() rather than the argument.
        bird.isPlay = isPlay()
    }

    private fun spawnBird() {
        val scale = getVectorScale()
        val parent = getContainer()
        val dob = getLandscapeView()
        val worldHeight = dob.height
        val worldWidth = dob.width
        val x = offsetX * scale
        val y = worldHeight - x + offsetY * scale
        val sprite = YoStage.instance.sceneController.landscapeShareTask.getSpriteTree()
        val atlas = (sprite.getDisplayObject("SimpleBird") as FrameSequenceTexture).subTextures
        val bird = BirdsNest(atlas, getSoundManager())
        bird.setType(type)
        bird.birdScale = scale
        bird.setMaxBirds(birdCount)
        // A larger size gives slower birds: the nest's speeds are for scale 1 and size 100.
        val speedFactor = scale * 100f / size
        bird.minSpeed *= speedFactor
        bird.maxSpeed *= speedFactor
        bird.x = 0f
        bird.y = 0f
        // The flock flies over the view's width down to y.
        bird.initialize(worldWidth, y)
        parent.addChild(bird)
        bird.isPlay = isPlay()
        this.bird = bird
        updateBirdTransform()
    }

    private fun computeBirdCount(): Int {
        val spread = 4f
        // floor(4 + [0,1) * 4) gives 4 to 7 birds, and a 2% draw turns the count into 12.
        var bc = floor(spread + Random.nextFloat() * spread).toInt()
        if (Random.nextFloat() < 0.02) bc = 12

        val weather = context.momentModel.weather
        if (!weather.hasWeather) {
            return bc
        }
        val temperature = weather.temperature
        val t = temperature.value
        // A temperature below -6 or above 30 means no birds, while a NaN temperature skips this
        // check.
        if (!t.isNaN() && (t < -6 || t > 30)) return 0
        val wind = weather.wind
        val windSpeed = wind.speed.value
        // Wind over 15 means no birds, and wind over 10 sets exactly 5, even replacing a drawn 12;
        // 12 gives 5 birds.
        if (windSpeed > 10) {
            if (windSpeed > 15) return 0
            bc = 5
        }
        // Only light active precipitation caps the count at 5; 7 becomes 5 and 4 stays 4.
        if (weather.sky.precipitation.isActive() && "light" == weather.sky.precipitation.intensity) {
            bc = min(bc, 5)
        }
        return bc
    }

    private fun updateBirds() {
        val isNight = context.sky.isNight()
        var visible = !isNight
        birdCount = 0
        if (!isNight) {
            birdCount = computeBirdCount()
        }
        // Night, or a weather-derived count of zero, hides and disposes the flock.
        if (birdCount == 0) visible = false
        setBirdsVisible(visible)
        if (visible) {
            // An existing nest is recolored and given the new maximum here, while a newly spawned
            // one already got both in spawnBird.
            val bird = bird
            if (bird != null) {
                updateBirdTransform()
                bird.setMaxBirds(birdCount)
            }
        }
    }

    private fun updateBirdTransform() {
        // Only called once a nest exists, from spawnBird or from updateBirds after its null check.
        val bird = bird ?: throw IllegalStateException("Required value was null.")
        context.findColorTransform(bird.requestColorTransform(), size)
        bird.applyColorTransform()
    }

    private fun setBirdsVisible(value: Boolean) {
        val isOn = bird != null
        // Acts only on a change: showing spawns a nest, hiding disposes it and clears the field.
        if (isOn == value) return
        if (!value) {
            bird?.dispose()
            bird = null
            return
        }
        spawnBird()
    }

    companion object
}
