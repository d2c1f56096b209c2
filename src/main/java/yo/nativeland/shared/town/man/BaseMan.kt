package yo.nativeland.shared.town.man

import kotlin.random.Random
import rs.core.random.requireRandomElement
import rs.lib.mp.pixi.TouchEvent
import yo.nativeland.shared.town.creature.StreetCreature
import yo.nativeland.shared.town.creature.StreetCreatureContext
import yo.nativeland.shared.town.street.StreetLocation

/**
 * A person walking the streets of a town landscape. Spawners set the man up (type, size, flags),
 * then call initialize, which sizes and dresses him.
 */
abstract class BaseMan(creatureContext: StreetCreatureContext) : StreetCreature(creatureContext) {
    /**
     * The type ManGenerator made the man as, -1 for one made by kind.
     */
    var type = -1

    /**
     * The man's age-like size for ManScale: 12 is a grown-up, smaller is a child.
     */
    var sizeOverride = 12f

    /**
     * Scale of the man's armature on the street, before his own height spread.
     */
    var baseScale = 0.35f

    /**
     * Gives the man a random height spread in setupSize.
     */
    var randomizeScale = true

    /**
     * The man keeps his body scale however far he walks.
     */
    var pinned = false

    /**
     * A tap plays one of tapSounds (a bike bell) rather than the man's voice.
     */
    var bellEnabled = true
    var tapSounds: Array<String>? = null
    var tappable = true
    var animated = true
    var dragEnabled = true
    var isRiding = false
    var canSit = false
    var isWanderer = true

    /**
     * Set for a man placed where he was going, as a still shot places him; nothing reads it yet.
     */
    var arrived = false

    /**
     * The man is busy at a door, a table, a car or a crossing and does not react to taps.
     */
    private var walking = false
    private var roaming = true

    /**
     * The man's clothes follow the weather (an umbrella in the rain).
     */
    private var weatherAware = true

    /**
     * An effect running on the man, such as hearts.
     */
    var controller: HeartEffect? = null

    /**
     * The man walking ahead of this one, whom he does not overtake.
     */
    var previousMan: BaseMan? = null

    /**
     * The street location the man is at or last passed.
     */
    var slot: StreetLocation? = null

    /**
     * The man walks across the screen only (no depth projection).
     */
    val isProfileProjection: Boolean
        get() = projector == null

    /**
     * The man's body: every man is dressed by a TownManCharacter.
     */
    val manBody: TownManCharacter
        get() = bodyAccess as TownManCharacter

    /**
     * Sizes and dresses the man; called once the spawner has set him up.
     */
    fun initialize() {
        if (speed == 0f) speed = 0.8f + Random.nextFloat() * 0.4f
        setupSize()
        manBody.rollRareEvent()
    }

    /**
     * The man's scale from his base scale, size and height spread.
     */
    protected open fun setupSize() {
        if (randomizeScale) customScale *= 0.9f + Random.nextFloat() * 0.2f
        scale = computeScale()
        updateVx()
        updateVz()
    }

    fun computeScale(): Float = baseScale * customScale

    fun setWalking(value: Boolean) {
        walking = value
    }

    fun setRoaming(value: Boolean) {
        roaming = value
    }

    fun setWeatherAware(value: Boolean) {
        weatherAware = value
    }

    /**
     * Puts the man at the location: on its x and z, facing its direction when it has one.
     */
    fun placeAt(location: StreetLocation?) {
        location ?: return
        slot = location
        if (!location.z.isNaN()) worldZ = location.z
        val x = location.position
        if (!location.x.isNaN()) worldX = location.x else if (!x.isNaN() && location.anchor != -1) worldX = x
        if (location.direction != 0) direction = location.direction
    }

    /**
     * Whether man is this man or walks ahead of him in the chain of previous men, looked up to 100
     * men deep.
     */
    fun isInPreviousChain(man: BaseMan, depth: Int): Boolean {
        if (this === man) return true
        if (depth >= 100) return false
        return previousMan?.isInPreviousChain(man, depth + 1) ?: false
    }

    override fun doTap(e: TouchEvent) {
        if (!tappable || walking) return
        val sounds = tapSounds
        if (bellEnabled && sounds != null) {
            this.sounds = arrayOf(sounds.requireRandomElement())
        }
        playRandomSound()
        startFalling()
    }
}
