/*
 * Picks a random outfit for a town man from the current weather temperature and paints it onto his
 * skeletal armature. rollRareEvent runs randomizeAppearance, which in turn runs randomizeWeather
 * and randomizeShirtColor. Together they fill the private flags and colors below plus inherited
 * fields such as sitStep, hairColor, skinColor, helmetColor, trousersColor, hasCoat and plainTint.
 * createArmature only reads those fields when it sets displays and colors on the Head, Body, Hand
 * and Leg bones, so it draws whatever outfit the last randomization left behind. The companion
 * assigns consecutive indices with post-incremented counters, and each counter ends equal to the
 * size of the weight array it indexes.
 */
package yo.nativeland.shared.town.man

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.HslUtil
import kotlin.random.Random
import rs.core.MathUtil
import rs.core.random.RandomUtils
import rs.lib.mp.dragonBones.Armature
import rs.lib.mp.dragonBones.ArmatureFactory
import rs.lib.mp.dragonBones.Bone
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Randomizes man clothes.
 */
open class ManAppearance(boy: BoyCreature, armatureFactory: ArmatureFactory) : TownManCharacter(boy, armatureFactory) {
    /**
     * When true, randomizeWeather clears the hat, randomizeAppearance forces short hair and
     * applyClothing draws the hood up.
     */
    private var isRaining = false
    /**
     * Drawn as the "hoodOff" display; randomizeWeather never sets it while raining or when an
     * ushanka was picked.
     */
    private var hoodDown = false
    private var hasCollar = false
    private var hasScarf = false
    /**
     * One of the clothingType constants 0..3, chosen by weightedIndex over clothingWeights.
     */
    private var clothingType = 0
    private var hasSleeve = false
    private var hasShortSleeve = false
    private var hasGloves = false
    private var backpackColor = 0
    private var hasLongPants = false

    private val defaultVariant = 1
    private var hairStyle = hairShortStyle
    /**
     * One slot per hat id plus slot 0 for no hat, 8 in total; the edge and summer hat slots are
     * never written and keep weight 0.
     */
    private val weatherWeights = FloatArray(weatherWeightCount)

    /**
     * Only set when a cap or beanie was picked; it then makes those hats use accentColor instead
     * of helmetColor.
     */
    private var hasUseAlternateColor = false
    private var accentColor = 0xffffff
    /**
     * Only assigned for an ushanka: the hat color with lightness lowered by 0.1.
     */
    private var secondaryAccentColor = 0xffffff
    private val maxVariant = 1

    private var scarfColor = 0xffffff
    private val clothingWeights = FloatArray(clothingPartCount)

    private var gloveColor = 0xffffff
    private var pantsColor = 0xffffff
    private val bootWeights = FloatArray(bootWeightCount)
    private var bootStyle = bootStyleBoot

    override fun rollRareEvent() {
        randomizeAppearance()
    }

    /**
     * Builds the base armature, then dresses head, body, both hands plus the umbrella hand, and
     * legs, all from fields set by the last randomization.
     */
    override fun createArmature(name: String): Armature {
        val avatar = super.createArmature(name)
        applyHead(avatar)
        applyBodyParts(avatar)
        applyHands(avatar)
        applyLegs(avatar)
        return avatar
    }

    private fun applyBodyParts(avatar: Armature) {
        val body = avatar.getBone("Body")
        if (hasCollar) body.setDisplayIndex("collar", skinColor)
        applyScarf(avatar)
        if (clothingType == clothingTypeJacketLong) body.setDisplayIndex("jacketLong", skinColor)
        if (clothingType == clothingTypeJacketShort) body.setDisplayIndex("jacketShort", skinColor)
        if (clothingType == clothingTypeShirt) body.setDisplayIndex("shirt", skinColor)
        if (clothingType == clothingTypeShirtLong) body.setDisplayIndex("shirtLong", skinColor)
        // The pelvis takes the pants color for both shirts and the short jacket, but not for the
        // long jacket.
        if (clothingType == clothingTypeShirt || clothingType == clothingTypeShirtLong || clothingType == clothingTypeJacketShort) body.setDisplayIndex("pelvis", pantsColor)
        // The backpack display depends on the inherited hasCoat flag, which randomizeAppearance
        // sets with a 10% chance.
        if (hasCoat) body.setDisplayIndex("backpack", backpackColor)
    }

    private fun applyFaceParts(head: Bone) {
        head.setDisplayIndex("skin", shadeColor)
        head.setDisplayIndex("face", shadeColor)
    }

    private fun applyHairStyle(head: Bone) {
        if (hairStyle == hairShortStyle) head.createDisplay("hairShort", hairColor)
        if (hairStyle == hair2Style) head.createDisplay("hair2", hairColor)
        if (hairStyle == hair3Style) head.createDisplay("hair3", hairColor)
    }

    private fun applyHandParts(avatar: Armature, side: String) {
        val hand = avatar.getBone("Hand$side")
        if (hasSleeve) hand.setDisplayIndex("sleeve", skinColor)
        if (hasShortSleeve) hand.setDisplayIndex("shortSleeve", skinColor)
        // The hand skin shows gloveColor with gloves, otherwise shadeColor; randomization only
        // sets hasShortSleeve when hasSleeve is false, so at most one sleeve display is set.
        hand.createDisplay("skin", if (hasGloves) gloveColor else shadeColor)
    }

    private fun applyHands(avatar: Armature) {
        applyHandParts(avatar, "Left")
        applyHandParts(avatar, "Right")
        applyHandParts(avatar, "Umbrella")
    }

    private fun applyClothing(head: Bone) {
        // Walks the parallel id and name arrays by position and draws only the hat whose id equals
        // sitStep; sitStep 0 means no hat and matches nothing.
        for (i in clothingStyleIds.indices) {
            val id = clothingStyleIds[i]
            val name = clothingStyleNames[i]
            if (sitStep != id) continue
            if (id == clothingStyleSummerHat) head.findDisplay(name)
            // Default hat color is helmetColor; the ushanka switches to the darker secondary
            // accent, and a cap or beanie switches to accentColor when the flag is set.
            var color = helmetColor
            if (id == clothingStyleUshanka) color = secondaryAccentColor
            if ((id == clothingStyleCap || id == clothingStyleBeanie) && hasUseAlternateColor) color = accentColor
            head.createDisplay(name, color)
        }
        if (isRaining) head.createDisplay("hoodOn", skinColor)
        if (hoodDown) head.createDisplay("hoodOff", skinColor)
    }

    private fun applyHead(avatar: Armature) {
        val head = avatar.getBone("Head")
        // Throws IllegalStateException when the head bone has no local transform.
        val transform = head.localTransform ?: error("Required value was null.")
        val ms = ManScale.instance
        // Width scale divided by height scale, applied to both axes; for example 0.9 over 1.0
        // gives 0.9 for scaleX and scaleY.
        val s = ms.computeWidthScale(man.sizeOverride) / ms.computeHeightScale(man.sizeOverride)
        transform.scaleX = s
        transform.scaleY = s
        applyFaceParts(head)
        applyHairStyle(head)
        applyClothing(head)
    }

    private fun applyLeg(avatar: Armature, side: String) {
        val leg = avatar.getBone("Leg$side")
        // Two rig layouts are handled: a separate Thigh bone, or a "thigh" display inside the Leg
        // bone with a "leg" slot container.
        val thigh = avatar.findBone("Thigh$side")
        var pants: DisplayObjectContainer?
        if (thigh != null) {
            thigh.attachDisplay(null, "pants", pantsColor)
            // A null pants container makes the following attach and create calls target the leg
            // bone itself rather than the slot container.
            pants = null
        } else {
            val thigh = leg.getDisplay("thigh")
            thigh.setColorLight(pantsColor)
            pants = leg.createSlotDisplay("leg") as DisplayObjectContainer
        }
        // Long pants cover the leg with the pants color; otherwise bare skin is drawn in
        // shadeColor.
        if (hasLongPants) {
            leg.attachDisplay(pants, "pants", pantsColor)
        } else {
            leg.attachDisplay(pants, "skin", shadeColor)
        }
        // Boots and shoes both use trousersColor, which randomizeAppearance draws from the shoe or
        // boot palette.
        if (bootStyle == bootStyleBoot) leg.createDisplayAt(pants, "boot", trousersColor)
        if (bootStyle == bootStyleShoe) leg.createDisplayAt(pants, "shoe", trousersColor)
    }

    private fun applyLegs(avatar: Armature) {
        applyLeg(avatar, "Left")
        applyLeg(avatar, "Right")
    }

    /**
     * Also handles two rigs: a "scarf" sprite on the Body bone is recolored when a scarf is worn;
     * otherwise a separate Scarf bone is shown or hidden and tinted; with neither, nothing
     * happens.
     */
    private fun applyScarf(archimate: Armature) {
        val body = archimate.findBone("Body")
        if (body?.findFbSprite("scarf") != null) {
            if (hasScarf) {
                body.setDisplayIndex("scarf", scarfColor)
            }
        } else {
            val scarf = archimate.findBone("Scarf") ?: return
            scarf.setVisible(hasScarf)
            if (hasScarf) {
                (scarf.slotDisplay as DisplayObject).setColorLight(scarfColor)
            }

        }
    }

    /**
     * randomizeWeather runs early because its sitStep, isRaining and helmetColor feed the hair
     * style, scarf, accent and glove choices further down.
     */
    private fun randomizeAppearance() {
        cacheShadeColor()
        val wc = WomanColors.instance
        hairColor = RandomUtils.randomElement(wc.getShirtColors())
        if (shadeColor == 0x555555) hairColor = 0
        val tc = man.getWeather().temperature.value
        randomizeWeather()
        // hairStyleCount is 3 and nextFloat is in [0,1), so the index is 0..2; for example 0.7
        // gives 2.1, truncated to 2, which is hair3Style.
        val hairStyle = (hairStyleCount * Random.nextFloat()).toInt()
        this.hairStyle = hairStyle
        // Any hat or rain forces the short hair style.
        if (sitStep != 0 || isRaining) this.hairStyle = hairShortStyle
        val scarfProbability = MathUtil.interpolate(tc, 0f, 8f, 0.9f, 0f)
        hasScarf = Random.nextFloat() < scarfProbability
        // jacketShort
        clothingWeights[clothingStyleNames.size - clothingStyleNames.size + clothingTypeJacketShort] = MathUtil.interpolateSegments(tc, -10f, 0f, 15f, 20f, 0f, 1f)
        // jacketLong
        clothingWeights[clothingTypeJacketLong] = MathUtil.interpolate(tc, 5f, 16f, 1f, 0f)
        // shirt and shirtLong
        val shirtProbability = MathUtil.interpolate(tc, 5f, 16f, 0f, 1f)
        // The short shirt gets a fifth of the long shirt's weight; for example 0.5 gives 0.1
        // against 0.5.
        clothingWeights[clothingTypeShirt] = shirtProbability * 0.2f
        clothingWeights[clothingTypeShirtLong] = shirtProbability
        clothingType = RandomUtils.weightedIndex(clothingWeights)
        val sc = wc.hairColors
        // Long jackets take skinColor from collarColors; every other clothing type takes it from
        // the WomanColors hairColors list.
        val hairColors = if (clothingType == clothingTypeJacketLong) collarColors else sc
        skinColor = RandomUtils.randomElement(hairColors)
        val coldWeatherProbability = MathUtil.interpolate(tc, 10f, 30f, 0f, 1f)
        // Long pants are chosen whenever the draw is not below the temperature-derived
        // probability.
        hasLongPants = !(Random.nextFloat() < coldWeatherProbability)
        hasCoat = Random.nextFloat() < 0.1
        backpackColor = RandomUtils.randomElement(backpackColors)
        val sleeveProbability = MathUtil.interpolate(tc, 15f, 25f, 1f, 0.2f)
        // Both jacket types always have sleeves; shirts get them only by chance.
        hasSleeve = clothingType == clothingTypeJacketLong || clothingType == clothingTypeJacketShort || Random.nextFloat() < sleeveProbability
        // Short sleeves are only possible without full sleeves, at 70%.
        hasShortSleeve = !hasSleeve && Random.nextFloat() < 0.7
        hasCollar = false
        // Collar and gloves are only rolled when sleeves were chosen; otherwise both stay false.
        if (hasSleeve) {
            val collarProbability = MathUtil.interpolate(tc, 0f, 10f, 1f, 0f)
            hasCollar = Random.nextFloat() < collarProbability
        }
        hasGloves = false
        if (hasSleeve) {
            val glovesProbability = MathUtil.interpolate(tc, -5f, 15f, 1f, 0f)
            hasGloves = Random.nextFloat() < glovesProbability
        }
        val jacketColors = wc.jacketColors
        // Short pants take their color from hairColors, long pants from jacketColors.
        val cp = if (!hasLongPants) wc.hairColors else jacketColors
        pantsColor = RandomUtils.randomElement(cp)
        // The boot weight is fixed at 1, while the shoe weight comes from temperature with end
        // values 0.01 and 1.
        bootWeights[bootStyleShoe] = MathUtil.interpolate(tc, 5f, 15f, 0.01f, 1f)
        bootWeights[bootStyleBoot] = 1f
        bootStyle = RandomUtils.weightedIndex(bootWeights)
        // Above 10 degrees footwear uses the shared shoe palette, otherwise the local boot
        // palette.
        val shoesColors = if (tc > 10) ManPalettes.instance.shoesColors else bootColors
        trousersColor = RandomUtils.randomElement(shoesColors)
        val shoeColors = ManPalettes.instance.shoesColors
        // Half the time the scarf takes the shoe palette entry at floor(draw × size), otherwise it
        // matches the hat color.
        scarfColor = if (Random.nextFloat() < 0.5) shoeColors[(Random.nextFloat() * shoeColors.size).toInt()] else helmetColor
        // With 60% odds the accent is the hat color moved 0.1 in lightness toward the middle: 0.8
        // becomes 0.7, 0.3 becomes 0.4; otherwise it equals skinColor.
        accentColor = if (Random.nextFloat() < 0.6) {
            val maxV = HslUtil.rgbToHsl(helmetColor, tint)
            maxV.lightness = if (maxV.lightness > 0.5) maxV.lightness - 0.1f else maxV.lightness + 0.1f
            HslUtil.hslToRgb(maxV)
        } else {
            skinColor
        }
        if (hasGloves) {
            // Gloves match either the hat or skinColor with equal odds; gloveColor is left
            // unchanged without gloves.
            gloveColor = if (Random.nextFloat() < 0.5) helmetColor else skinColor
        }
        plainTint = RandomUtils.randomElement(ManColors.instance.shirtColors)
    }

    /**
     * Picks the hat id into sitStep by temperature weights, then rolls rain, the hood and the
     * alternate hat color before picking the hat color.
     */
    private fun randomizeWeather() {
        val weather = man.getWeather()
        val temp = weather.temperature.value
        val weights = weatherWeights
        weights[0] = MathUtil.interpolate(temp, 0.01f, 10f, 0f, 2f) // none
        val peakProbability = MathUtil.interpolate(temp, 0f, 10f, 0f, 1f)
        weights[clothingStylePeakedCap] = peakProbability // peaked cap
        weights[clothingStyleBaseballCap] = peakProbability // baseball cap
        val capProbability = MathUtil.interpolate(temp, 5f, 16f, 1f, 0f)
        weights[clothingStyleCap] = capProbability
        weights[clothingStyleBeanie] = capProbability
        weights[clothingStyleUshanka] = MathUtil.interpolate(temp, -5f, 0f, 1f, 0f)
        val sitStep = RandomUtils.weightedIndex(weights)
        this.sitStep = sitStep
        // Rain needs a temperature above -10 and a draw below one fifth of the interpolated value.
        isRaining = if (temp > -10 && Random.nextFloat() < MathUtil.interpolate(temp, 20f, 30f, 1f, 0f) * 0.2) true else false
        if (isRaining) this.sitStep = 0
        hoodDown = if (isRaining || sitStep == clothingStyleUshanka) false else Random.nextFloat() < 0.2
        // Reads the local pick, which still holds the hat chosen before rain cleared the field.
        hasUseAlternateColor = (sitStep == clothingStyleCap || sitStep == clothingStyleBeanie) && Random.nextFloat() < 0.5
        // randomizeShirtColor reads the field, so after rain it sees sitStep 0 and takes the
        // non-ushanka branch.
        randomizeShirtColor()
    }

    private fun randomizeShirtColor() {
        // An ushanka takes its color from the hat palette and derives a secondary accent 0.1
        // darker; every other pick, including no hat, uses clothingColors.
        if (sitStep == clothingStyleUshanka) {
            val hatColor = RandomUtils.randomElement(ManPalettes.instance.hatColors)
            helmetColor = hatColor
            val maxV = HslUtil.rgbToHsl(helmetColor, tint)
            maxV.lightness = maxV.lightness - 0.1f
            secondaryAccentColor = HslUtil.hslToRgb(maxV)
        } else {
            helmetColor = RandomUtils.randomElement(clothingColors)
        }
    }

    companion object Companion {
        private val collarColors = intArrayOf(0xD0D0D0, 0x505050, 0x505050, 0x818080, 0x705943, 0x725232, 0x364935, 0x363D70, 0x283459, 0x8E7A57, 0x83461B)
        private val clothingColors = intArrayOf(0xEEEEEE, 0x505050, 0x818080, 0x705943, 0x4F874C, 0x6B8E47, 0x2F3E70, 0x4369A2, 0x920A10, 0xC4A56F, 0xE4D361, 0xD38A56)
        private val bootColors = intArrayOf(0x505050, 0x7B6E56, 0x57390E, 0x3B5188, 0x4F6C4E)
        /**
         * Repeated entries fill several slots of the pick pool; 0x505050 takes 6 of the 14.
         */
        private val backpackColors = intArrayOf(0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x3B5188, 0x3B5188, 0x4F6C4E, 0x4F6C4E, 0xD5BC91, 0x7AA4BE, 0x601520, 0xD38A56)
        /**
         * Yields hair style ids 0, 1 and 2 and leaves the count at 3.
         */
        private var hairStyleCount = 0
        private val hairShortStyle = hairStyleCount++
        private val hair2Style = hairStyleCount++
        private val hair3Style = hairStyleCount++
        // index 0 stands for no hat
        private var weatherWeightCount = 1
        /**
         * Hat ids run from 1 to 7 in declaration order, leaving weatherWeightCount at 8.
         */
        private val clothingStyleBeanie = weatherWeightCount++
        private val clothingStyleCap = weatherWeightCount++
        private val clothingStylePeakedCap = weatherWeightCount++
        private val clothingStyleUshanka = weatherWeightCount++
        private val clothingStyleBaseballCap = weatherWeightCount++
        private val clothingStyleEdge = weatherWeightCount++
        private val clothingStyleSummerHat = weatherWeightCount++
        private val clothingStyleIds = intArrayOf(clothingStyleCap, clothingStyleBeanie, clothingStylePeakedCap, clothingStyleBaseballCap, clothingStyleUshanka, clothingStyleEdge, clothingStyleSummerHat)
        /**
         * Paired by position with clothingStyleIds, whose order differs from the numeric id order.
         */
        private val clothingStyleNames = arrayOf("cup", "beanie", "peakedCap", "baseballCap", "ushanka", "edge", "summerHat")
        /**
         * Clothing types are shirt 0, long shirt 1, short jacket 2 and long jacket 3, leaving the
         * count at 4.
         */
        private var clothingPartCount = 0
        private val clothingTypeShirt = clothingPartCount++
        private val clothingTypeShirtLong = clothingPartCount++
        private val clothingTypeJacketShort = clothingPartCount++
        private val clothingTypeJacketLong = clothingPartCount++
        private var bootWeightCount = 0
        private val bootStyleBoot = bootWeightCount++
        private val bootStyleShoe = bootWeightCount++
    }
}
