/*
 * Builds a lorry whose load decoration is drawn by weighted random choice, each kind carrying its
 * own sprite offset and palette of three-colour styles. The key and style come either from an
 * earlier setDecoration call or are rolled in spawnDecoration. spawnDecoration runs from
 * initTargetSpeed and attaches the sprite to the car's container. Tinting then colours the color1
 * to color3 layers from the chosen style and lights the neon parts. Turning the car rescales the
 * neon logo, and taps play a sound that depends on the load.
 */
package yo.nativeland.shared.town.car

import rs.core.random.RandomUtils
import rs.core.util.StringUtils
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.nativeland.shared.sound.HonkSounds
import yo.nativeland.shared.town.street.StreetLife

class Lorry(
    streetLife: StreetLife,
) : Car(
    streetLife = streetLife,
    symbolName = "LorrySymbol",
) {
    /**
     * Keys 0 to 6 index both the decorations map and the probabilities array; keySeed, 7, is the
     * number of keys.
     */
    companion object LorryCompanion {
        const val pizzaKey: Int = 0
        private const val keySeed: Int = 7
        const val iceCreamKey: Int = pizzaKey + 1
        const val hotDogKey: Int = pizzaKey + 2
        const val breadKey: Int = pizzaKey + 3
        const val milkKey: Int = pizzaKey + 4
        const val meatKey: Int = pizzaKey + 5
        const val postKey: Int = pizzaKey + 6

        private val baseStyles =
            arrayOf(
                CarStyle(0xecd6af, 0xecd6af, 0x84b8d1),
                CarStyle(0xf2e8cd, 0xecd6af, 0x84b8d1),
                CarStyle(0xbf8055),
                CarStyle(0xf2e8cd),
                CarStyle(0xc7b390),
            )
        private val milkStyles = arrayOf(CarStyle(0xdbe3ea))
        private val meatStyles =
            arrayOf(
                CarStyle(0xb5595e),
                CarStyle(0xecd6af),
                CarStyle(0xc7b390),
            )
        private val hotDogStyles = arrayOf(CarStyle(0xc7b390))
        private val pizzaStyles =
            arrayOf(
                CarStyle(0xf2e8cd, 0x927d58, 0x927d58),
                CarStyle(0xf2e8cd),
                CarStyle(0xecd6af),
                CarStyle(0xc7b390),
                CarStyle(0xf2e8cd, 0x84b8d1, 0x84b8d1),
                CarStyle(0xecd6af, 0xd96446, 0x388d38),
            )
        private val iceCreamStyles =
            arrayOf(
                CarStyle(0xf2e8cd, 0xffb4bf, 0xffb4bf),
                CarStyle(0xf2e8cd, 0xa4d2a8, 0xa4d2a8),
                CarStyle(0xf2e8cd, 0x84b8d1, 0x84b8d1),
            )
        private val postStyles = arrayOf(CarStyle(0x4e7eaf, 0x84b8d1, 0x84b8d1))

        private val decorations = createDecorations()

        /**
         * Offsets are unscaled sprite positions; spawnDecoration multiplies them by the landscape
         * scale before placing the sprite.
         */
        private fun createDecorations(): HashMap<Int, Decoration> {
            val result = HashMap<Int, Decoration>()
            result[pizzaKey] =
                Decoration(
                    name = "pizza",
                    x = -65.750f,
                    y = -128.05f,
                    styles = pizzaStyles,
                )
            result[iceCreamKey] =
                Decoration(
                    name = "iceCream",
                    x = -70.300f,
                    y = -113.650f,
                    styles = iceCreamStyles,
                )
            result[hotDogKey] =
                Decoration(
                    name = "hotDog",
                    x = -109.6f,
                    y = -138.05f,
                    styles = hotDogStyles,
                )
            result[breadKey] =
                Decoration(
                    name = "bread",
                    x = -66.2f,
                    y = -91.9f,
                    styles = baseStyles,
                )
            result[milkKey] =
                Decoration(
                    name = "milk",
                    x = -69.45f,
                    y = -96.6f,
                    styles = milkStyles,
                )
            result[meatKey] =
                Decoration(
                    name = "meat",
                    x = -75.250f,
                    y = -96.9f,
                    styles = meatStyles,
                )
            result[postKey] =
                Decoration(
                    name = "post",
                    x = -31.8f,
                    y = -79.0f,
                    styles = postStyles,
                )
            return result
        }
    }

    /**
     * Counts pizza taps in state 1 so that the tarantella sound alternates.
     */
    private var tarantellaCount = 0
    /**
     * -1 means no decoration chosen yet; setDecoration sets it so that spawnDecoration keeps the
     * preset key and style.
     */
    private var decorationKey = -1
    private lateinit var decoration: Decoration
    private lateinit var style: CarStyle
    /**
     * The decoration sprite, assigned in spawnDecoration; the neon and scale updates read it and
     * so need that call to have run.
     */
    private lateinit var decorationMc: DisplayObject

    // Relative weights for picking a decoration, indexed by decoration key
    @JvmField
    var probabilities: FloatArray

    init {
        setBaseWidth(160.55f)
        addHeadLight(72f, -27f)
        // Sized by keySeed so every key from 0 to 6 has a slot; the weights sum to 3.2, making ice
        // cream (0.8) eight times as likely as hot dog (0.1).
        probabilities = FloatArray(keySeed)
        probabilities[iceCreamKey] = .8f
        probabilities[pizzaKey] = .5f
        probabilities[postKey] = .5f
        probabilities[pizzaKey] = .5f
        probabilities[milkKey] = .4f
        probabilities[meatKey] = .4f
        probabilities[breadKey] = .5f
        probabilities[hotDogKey] = .1f
        fallbackSymbols = arrayOf(HonkSounds.instance.getHonkName(5))
        setSoundVolume(1f)
    }

    /**
     * Because the decoration spawns here, any setDecoration call must come before speed
     * initialisation to take effect.
     */
    override fun initTargetSpeed() {
        spawnDecoration()
        super.initTargetSpeed()
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            // An unchanged direction returns before the base setter and the logo rescale.
            if (direction == value) return
            super.direction = value
            updateDecorationScale()
        }

    fun spawnDecoration() {
        // Example: with landscapeVectorScale 1, scaleMc is 0.85 and the pizza sprite lands at x =
        // -65.75 * 0.85 = -55.8875.
        val scaleMc = landscapeVectorScale * .85f
        val w = streetLife.actorsSpriteTree
        val isPreset = decorationKey != -1
        // A key and style are rolled only when none was preset; a preset key keeps its style too.
        if (!isPreset) decorationKey = RandomUtils.weightedIndex(probabilities)
        // A key missing from the map makes this cast throw.
        val b = decorations[decorationKey] as Decoration
        decoration = b
        if (!isPreset) style = RandomUtils.requireRandomElement(b.styles)
        // The sprite name is Lorry plus the capitalised decoration name, such as LorryPizza.
        decorationMc = w.getDisplayObject("Lorry" + StringUtils.capitalize(b.name))
        decorationMc.x = b.x * scaleMc
        decorationMc.y = b.y * scaleMc
        container.addChild(decorationMc)
        // Pizza lorries show the neon logo and the flag independently, each half the time; without
        // the flag, the logo shifts down by 8 scaled units.
        if (decorationKey == pizzaKey) {
            val neonLogo = (decorationMc as DisplayObjectContainer).getChildByName("neonLogo")
            neonLogo.isVisible = kotlin.random.Random.nextDouble() < 0.5
            val flag = (decorationMc as DisplayObjectContainer).getChildByName("flag")
            flag.isVisible = kotlin.random.Random.nextDouble() < 0.5
            if (!flag.isVisible) {
                neonLogo.y += 8 * scaleMc
            }
        }
    }

    /**
     * Presets the decoration before spawning; a null style draws one at random from that
     * decoration's palette. It does not build the sprite, which spawnDecoration does.
     */
    fun setDecoration(
        key: Int,
        style: CarStyle?,
    ) {
        decorationKey = key
        val b = decorations[key] as Decoration
        decoration = b
        this.style = style ?: RandomUtils.requireRandomElement(b.styles)
    }

    /**
     * Pizza, ice cream and milk lorries play their own sounds and return; every other load falls
     * through to the base tap handling.
     */
    override fun onTapped() {
        val key = decorationKey

        when (key) {
            pizzaKey -> {
                // In state 1 the counter is bumped before the test, so taps go -02, -03, -02 and
                // so on; other states always play -01.
                val s =
                    if (getState() == 1) {
                        if ((++tarantellaCount) % 2 == 0) "tarantella-03" else "tarantella-02"
                    } else {
                        "tarantella-01"
                    }
                setSymbolWithScale(s, 1f)
                return
            }
            iceCreamKey -> {
                val s =
                    if (getState() == 1) {
                        "entertainer-03"
                    } else {
                        "entertainer-01"
                    }
                // One tap in five, on average, swaps in entertainer-02 whatever the state.
                val s2 =
                    if (kotlin.random.Random.nextDouble() < 0.2) {
                        "entertainer-02"
                    } else {
                        s
                    }
                setSymbolWithScale(s2, 1f)
                return
            }
            milkKey -> {
                setSymbolWithScale("moo-" + StringUtils.intToString(RandomUtils.randomIntIn(1, 4)), 1f)
                return
            }
        }

        super.onTapped()
    }

    // Lit parts of the decoration get the light tint; otherwise the whole decoration gets the base tint
    private fun updateNeonLights() {
        var isNeon = false
        val mc = decorationMc
        if (mc is DisplayObjectContainer) {
            val neon = mc.getChildByNameOrNull("neonLogo")
            if (neon != null && neon.isVisible) {
                neon.setColorTransform(lightColorTransform)
                isNeon = true
            }
            val flag = mc.getChildByNameOrNull("flag")
            if (flag != null && flag.isVisible) {
                flag.setColorTransform(baseColorTransform)
                isNeon = true
            }
            val pizza = mc.getChildByNameOrNull("pizza")
            if (pizza != null && pizza.isVisible) {
                pizza.setColorTransform(baseColorTransform)
                isNeon = true
            }
        }
        // When only the neon logo is lit, the rest of the decoration keeps whatever transform it
        // had; the base tint reaches the whole sprite only when no named part is visible.
        if (!isNeon) decorationMc.setColorTransform(baseColorTransform)
    }

    /**
     * Direction 2 gives the neon logo scaleX 1 and any other direction gives it -1; decorations
     * without a neonLogo child are left untouched.
     */
    private fun updateDecorationScale() {
        val mc = decorationMc
        var neon: DisplayObject? = null
        if (mc is DisplayObjectContainer) {
            neon = mc.getChildByNameOrNull("neonLogo")
        }
        neon?.scaleX =
            when (direction) {
                2 -> 1f
                else -> -1f
            }
    }

    /**
     * One shared layerColorTransform is retinted for each colour layer in turn and then assigned. It
     * combines the style colour with the base tint.
     */
    override fun updateColorTransform() {
        // style is lateinit, so a decoration must be spawned or preset before this runs.
        super.updateColorTransform()
        var child = container.getChildByNameOrNull("color1")
        if (child != null) {
            // Example: CarStyle(0xbf8055) feeds 0xbf8055 to all three layers, since color2 and
            // color3 fell back to color1.
            ColorUtil.setTint(layerColorTransform, style.getColor1())
            ColorUtil.combine(layerColorTransform, baseColorTransform)
            child.setColorTransform(layerColorTransform)
        }
        child = container.getChildByNameOrNull("color2")
        if (child != null) {
            ColorUtil.setTint(layerColorTransform, style.getColor2())
            ColorUtil.combine(layerColorTransform, baseColorTransform)
            child.setColorTransform(layerColorTransform)
        }
        child = container.getChildByNameOrNull("color3")
        if (child != null) {
            ColorUtil.setTint(layerColorTransform, style.getColor3())
            ColorUtil.combine(layerColorTransform, baseColorTransform)
            child.setColorTransform(layerColorTransform)
        }
        updateNeonLights()
    }

    /**
     * name selects the sprite, x and y are unscaled offsets, and styles is the palette a random
     * style is drawn from.
     */
    private class Decoration(
        val name: String,
        val x: Float,
        val y: Float,
        val styles: Array<CarStyle>,
    )
}
