/*
 * Builds the look of a woman figure in two steps. First, rollRareEvent draws a random outfit from
 * the current temperature and stores it in private flags, kinds and colors. Then createArmature
 * paints those stored choices onto the armature's bones. The roll must keep its internal order,
 * because later picks reuse earlier ones: jacket and blouse depend on the coat, sleeves on the
 * coat or jacket, the collar on sleeves, and the glove, trouser and bag colors on helmetColor,
 * skinColor and jacketColor. The companion's type ids double as indices into the reusable weight
 * arrays. handName and applyHands both read umbrellaColor, so the hand named is the one made
 * visible.
 */
package yo.nativeland.shared.town.man

import kotlin.random.Random
import rs.core.MathUtil
import rs.core.random.RandomUtils
import rs.core.random.WeightedRandom
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.HslUtil
import rs.lib.mp.dragonBones.Armature
import rs.lib.mp.dragonBones.ArmatureFactory
import rs.lib.mp.dragonBones.Bone
import rs.lib.mp.pixi.DisplayObjectContainer

open class WomanAppearance(private val woman: WomanCreature, armatureFactory: ArmatureFactory) : TownManCharacter(woman, armatureFactory) {
    private var hasCollar: Boolean = false
    private var hasScarf: Boolean = false
    private var hasCoat2 = false
    private var hasJacket = false
    private var jacketColor: Int = 0xffffff
    private var hasBlouse = false
    private var blouseColor = 0xFFffff
    private var hasStrap = false
    private var strapColor = 0xffffff
    /**
     * Reused across rolls. It is only written when no coat is picked, so otherwise it keeps the
     * weights from an earlier roll.
     */
    private val skirtWeights = FloatArray(skirtTypeCount)

    private var skirtKind = 0
    private var skirtColor: Int = 0x303030

    private var hasSleeve = false
    private var hasGlove = false
    private var gloveColor = 0xffffff

    /**
     * Yields 0, meaning no bag, with weight 0.8, and handBagType or bigBagType with weight 0.1
     * each. It is public and mutable, so the weights can be swapped before a roll.
     */
    var bagWeights: WeightedRandom
    private var bagKind = 0
    private var hatType = 0

    private var bagColor2 = 0xFFffff
    private var bagAccentColor = 0xFFffff

    /**
     * Holds this default only until the first rollRareEvent replaces it.
     */
    private var hairStyle = hairShortId
    private val hairWeights = FloatArray(hairStyleCount)

    private val legWeights = FloatArray(2)

    private var legType = shoeType

    private val topWeights = FloatArray(topTypeCount)

    init {
        poseCount = 9
        bagWeights = WeightedRandom(*arrayOf<Pair<Float, Int>>(
            Pair(0.8f, 0),
            Pair(0.1f, handBagType),
            Pair(0.1f, bigBagType)
        ))
    }

    /**
     * Applies coat layers and related details to provided [armature]
     * Sets values for currently active layers of clothes
     */
    private fun applyCoatLayers(armature: Armature) {
        // Each flag adds its own layer independently, so a coat can stack with a jacket, collar,
        // scarf or strap. A skirtKind of 0 adds no skirt.
        val body = armature.getBone("CoatBody")
        if (hasCollar) {
            body.setDisplayIndex("collar", skinColor)
        }
        if (hasScarf) {
            body.setDisplayIndex("scarf", skinColor)
        }
        if (hasJacket) {
            body.setDisplayIndex("jacket", jacketColor)
        }
        if (hasCoat2) {
            body.setDisplayIndex("coat", skinColor)
        }
        if (hasBlouse) {
            body.setDisplayIndex("blouse", blouseColor)
        }
        if (skirtKind == skirtType) {
            body.setDisplayIndex("skirt", skirtColor)
        }
        if (skirtKind == miniSkirtType) {
            body.setDisplayIndex("miniSkirt", skirtColor)
        }
        if (hasStrap) {
            body.setDisplayIndex("strap", strapColor)
        }
        if (hasCoat2 || hasJacket) {
            body.findDisplay("buttons")
        }
    }

    private fun applyFaceLayers(head: Bone) {
        // Face and skin take shadeColor, and the brow follows hairColor.
        head.setDisplayIndex("face", shadeColor)
        head.setDisplayIndex("skin", shadeColor)
        head.createDisplay("brow", hairColor)
        if (weatherState == TownManCharacter.stateA) {
            head.findDisplay("glasses")
        } else if (weatherState == TownManCharacter.stateB) {
            head.findDisplay("sunglasses")
        }
        if (umbrellaUp) {
            head.findDisplay("medMask")
        }
    }

    /**
     * Applies hair color to provided [bone]
     */
    private fun applyHairColor(bone: Bone) {
        // Every id from 0 to 4 has a name, so the early return only happens for a hairStyle
        // outside that range.
        val hairLayerName = hairStyleNames[hairStyle] ?: return
        val hairDisplay = bone.getDisplay(hairLayerName)
        hairDisplay.color = hairColor
    }

    /**
     * Applies hand display as well as sleeve and glove if needed
     */
    private fun applyHandLayers(armature: Armature, side: String) {
        // A jacket recolors sleeves to jacketColor; otherwise sleeves take skinColor.
        var clothColor = skinColor
        if (hasJacket) {
            clothColor = jacketColor
        }
        var hand = armature.findBone("Hand$side")
        var arm: Bone? = null
        val forearm: Bone?
        if (hand != null) {
            // Because && binds tighter than ||, the hand is hidden in two cases: when
            // umbrellaColor differs from POSE_ID_A and this side is handSide, or when
            // umbrellaColor is 2 and this is the right side. Returning here also skips the bag and
            // sleeve layers for that side.
            if (umbrellaColor != TownManCharacter.POSE_ID_A && handSide == side || umbrellaColor == 2 && side == "Right") {
                hand.isVisible = false
                return
            }
            // Bags go only on a hand bone that stays visible, in the bag's painted color
            // bagColor2.
            if (bagKind == handBagType) {
                hand.setDisplayIndex("handBag", bagColor2)
            }
            if (bagKind == bigBagType) {
                hand.setDisplayIndex("bigBag", bagColor2)
            }
            forearm = null
        } else {
            // Without a hand bone the arm is made of shoulder and forearm bones
            hand = armature.findBone("Shoulder$side")
            if (hand != null) {
                forearm = armature.findBone("Forearm$side")
                arm = hand
            } else {
                forearm = null
            }
        }

        // Three layouts are handled: separate shoulder and forearm bones, a hand bone whose
        // shoulder sprite is split into shoulder and forearm slot displays, or a single hand bone.
        if (hand != null) {
            if (arm != null) {
                if (hasSleeve) {
                    arm.setDisplayIndex("sleeve", clothColor)
                } else {
                    arm.setDisplayIndex("skin", shadeColor)
                }
                // A Shoulder bone without a matching Forearm bone makes this throw an
                // IllegalStateException.
                checkNotNull(forearm)
                if (hasSleeve) {
                    forearm.setDisplayIndex("sleeve", clothColor)
                }
                if (hasGlove) {
                    forearm.setDisplayIndex("glove", gloveColor)
                }
                // Skin stays visible unless the sleeve and the glove are both present. For
                // example, a sleeve without a glove shows both sleeve and skin.
                if (!hasGlove || !hasSleeve) {
                    forearm.setDisplayIndex("skin", shadeColor)
                }
            } else if (hand.findFbSprite("shoulder") != null) {
                // Both slot displays must be DisplayObjectContainer instances, or these casts
                // throw a ClassCastException.
                var fd = hand.createSlotDisplay("shoulder") as DisplayObjectContainer
                val fdf = hand.createSlotDisplay("forearm") as DisplayObjectContainer
                if (hasSleeve) {
                    hand.attachDisplay(fd, "sleeve", clothColor)
                } else {
                    hand.attachDisplay(fd, "skin", shadeColor)
                }
                if (hasSleeve) {
                    hand.attachDisplay(fdf, "sleeve", clothColor)
                }
                if (hasGlove) {
                    hand.attachDisplay(fdf, "glove", gloveColor)
                }
                if (!hasSleeve || !hasGlove) {
                    hand.attachDisplay(fdf, "skin", shadeColor)
                }
            } else {
                if (hasSleeve) {
                    hand.setDisplayIndex("sleeve", clothColor)
                }
                if (hasGlove) {
                    hand.setDisplayIndex("glove", gloveColor)
                }
                if (!hasGlove || !hasSleeve) {
                    hand.setDisplayIndex("skin", shadeColor)
                }
            }
        }
    }

    /**
     * Shows the hands matching the current pose and applies their layers
     */
    private fun applyHands(armature: Armature) {
        val handDown = armature.findBone("HandDown")
        if (handDown != null) {
            // Visible exactly when umbrellaColor equals POSE_ID_B, which is the same case where
            // handName returns "HandDown".
            handDown.isVisible = umbrellaColor == TownManCharacter.POSE_ID_B
            if (handDown.isVisible) {
                applyHandLayers(armature, "Down")
            }
        }
        val handBabyCarriage = armature.findBone("HandBabyCarriage")
        if (handBabyCarriage != null) {
            handBabyCarriage.isVisible = umbrellaColor == 2
            if (handBabyCarriage.isVisible) {
                applyHandLayers(armature, "BabyCarriage")
            }
        }
        // Left, Right and Umbrella are always tried. A side with neither a Hand nor a Shoulder
        // bone passes through applyHandLayers without changes.
        applyHandLayers(armature, "Left")
        applyHandLayers(armature, "Right")
        applyHandLayers(armature, "Umbrella")
    }

    /**
     * Applies face, hair and hat layers, and the helmet when seated
     */
    private fun applyHeadLayers(armature: Armature) {
        val head = armature.getBone("Head")
        applyFaceLayers(head)
        applyHairColor(head)
        applyHatLayers(head)
        // The helmet is only applied while seated.
        if (seated) {
            applyHelmet(head)
        }
    }

    private fun applyHatLayers(head: Bone) {
        // A hatType of 0 matches no branch and adds no hat layer. All three hat kinds are tinted
        // with helmetColor.
        if (hatType == hatTypeHat) {
            head.getDisplay("hat").color = helmetColor
            val hatBack = head.findDisplay("hatBack")
            if (hatBack != null) {
                hatBack.color = helmetColor
            } else {
                return
            }
        } else if (hatType == hatTypeCap) {
            head.getDisplay("cap").color = helmetColor
        } else if (hatType == hatTypeBeret) {
            head.getDisplay("beret").color = helmetColor
        }
    }

    /**
     * Applies leg layers of certain [side]
     */
    private fun applyLegLayers(armature: Armature, side: String) {
        val legBone = armature.getBone("Leg$side")
        legBone.setDisplayIndex("skin", shadeColor)
        // legType is either bootType or shoeType, so exactly one kind of footwear is drawn over
        // the skin, tinted with trousersColor.
        if (legType == bootType) {
            legBone.setDisplayIndex("boot", trousersColor)
        }
        if (legType == shoeType) {
            legBone.setDisplayIndex("shoe", trousersColor)
        }
    }

    /**
     * Applies thigh and leg layers of both sides
     */
    private fun applyLegs(armature: Armature) {
        applyThighLayer(armature, "Left")
        applyThighLayer(armature, "Right")
        applyLegLayers(armature, "Left")
        applyLegLayers(armature, "Right")
    }

    /**
     * Applies thigh layer of certain [side]
     */
    private fun applyThighLayer(armature: Armature, side: String) {
        armature.getBone("Thigh$side").setDisplayIndex("skin", shadeColor)
    }

    /**
     * Selects hat type and hat color depending on temperature
     */
    private fun chooseHairAndHat() {
        // Reads the temperature from the woman's current weather.
        val T = woman.getWeather().temperature.value
        var hatProbability: Float
        // Below 15, the hat chance is interpolated by MathUtil.interpolate over the range -2 to
        // 10, mapped to 0 to 0.2. From 15 up, it uses the range 15 to 25, mapped to 0.2 to 0.8.
        if (T < 15) {
            hatProbability = MathUtil.interpolate(T, -2f, 10f, 0f, 0.2f)
        } else {
            hatProbability = MathUtil.interpolate(T, 15f, 25f, 0.2f, 0.8f)
        }
        // hatType 0 is picked with probability hatProbability. Otherwise nextFloat is scaled by 3,
        // truncated, and raised by 1, giving 1 to 3. For example, 0.5 gives 1.5, then 1, then 2,
        // which is hatTypeCap.
        if (Random.nextFloat() < hatProbability) {
            hatType = 0
        } else {
            hatType = (Random.nextFloat() * (hatTypeCount - 1)).toInt() + 1
        }
        // helmetColor is only drawn while it is -1, so a color kept from an earlier roll stays.
        // Gloves, trousers and bags reuse it later in the roll.
        if (helmetColor == -1) {
            helmetColor = RandomUtils.randomElement(ManColors.instance.shirtColors)
        }
    }

    override fun rollRareEvent() {
        // The base roll runs first, and chooseHairAndHat runs before anything that reads
        // helmetColor.
        super.rollRareEvent()

        val T = woman.getWeather().temperature.value

        chooseHairAndHat()

        hairColor = RandomUtils.randomElement(ManPalettes.instance.dayColors)
        // When shadeColor is exactly 0x555555, the drawn hairColor is replaced by 0.
        if (shadeColor == 0x555555) {
            hairColor = 0
        }

        // hair style
        hairWeights[0] = 0.0f
        hairWeights[hairLongId] = 0.5f
        hairWeights[hairShortId] = 0.5f
        hairWeights[hair1Id] = 0.5f
        hairWeights[hair2Id] = 0.5f
        hairWeights[hair3Id] = 0.5f
        // All five hair ids carry weight 0.5 when weightedIndex draws the style.
        hairStyle = RandomUtils.weightedIndex(hairWeights)

        updateWeatherState()

        // From 20 degrees upward, 0.3 is added on top of the interpolated coat chance.
        var coatProb = MathUtil.interpolate(T, 0f, 20f, 1f, 0f)
        if (T >= 20) {
            coatProb += 0.3f
        }
        hasCoat2 = Random.nextFloat() < coatProb

        skinColor = RandomUtils.randomElement(ManColors.instance.shirtColors)
        // Without a coat, a jacket is forced below 20 degrees. For example, T = 10 with no coat
        // always gives a jacket; otherwise it is a 50% chance.
        hasJacket = Random.nextFloat() < 0.5 || !hasCoat2 && T < 20
        jacketColor = RandomUtils.randomElement(ManColors.instance.shirtColors)
        // The strap is only possible with a coat and no jacket. Its color is skinColor with
        // saturation scaled by 0.85 through the shared tint, so 0.6 becomes 0.51.
        hasStrap = hasCoat2 && !hasJacket && Random.nextFloat() < 0.5f
        if (hasStrap) {
            HslUtil.rgbToHsl(skinColor, tint)
            tint.saturation = tint.saturation * 0.85f
            strapColor = HslUtil.hslToRgb(tint)
        }
        hasBlouse = false
        // Because having no coat below 20 forces a jacket, a blouse can only appear at 20 degrees
        // or above.
        if (!hasCoat2 && !hasJacket) {
            hasBlouse = true
            blouseColor = RandomUtils.randomElement(ManColors.instance.shirtColors)
        }

        // Skirts are only drawn without a coat, with weight 0.8 for skirt, 0.2 for mini skirt and
        // 0 for index 0.
        skirtKind = 0
        if (!hasCoat2) {
            skirtWeights[0] = 0f
            skirtWeights[skirtType] = 0.8f
            skirtWeights[miniSkirtType] = 0.2f
            skirtKind = RandomUtils.weightedIndex(skirtWeights)
            skirtColor = RandomUtils.randomElement(ManColors.instance.jacketColors)
        }

        val probSleeve = MathUtil.interpolate(T, 15f, 25f, 1f, 0.2f)
        // Sleeves need a coat or a jacket, with a chance interpolated from 1 down to 0.2 over the
        // range 15 to 25 degrees.
        hasSleeve = (hasCoat2 || hasJacket) && Random.nextFloat() < probSleeve

        // Index 0 of topWeights means neither collar nor scarf. The collar weight is zeroed
        // without sleeves, so the draw picks at most one of collar or scarf.
        topWeights[collarType] = MathUtil.interpolate(T, 0f, 10f, 1f, 0f)
        if (!hasSleeve) {
            topWeights[collarType] = 0f
        }
        topWeights[scarfType] = MathUtil.interpolate(T, -10f, 10f, 1f, 0f)
        topWeights[0] = MathUtil.interpolate(T, -10f, 10f, 0f, 1f)
        val index = RandomUtils.weightedIndex(topWeights)
        hasCollar = index == collarType
        hasScarf = index == scarfType

        val probGlove = MathUtil.interpolate(T, -5f, 15f, 1f, 0.2f)
        hasGlove = Random.nextFloat() < probGlove
        if (hasGlove) {
            // The glove color is chosen in bands: 20% a fixed dark color, 30% helmetColor, 20%
            // skinColor and 30% jacketColor.
            val gr = Random.nextFloat()
            if (gr < 0.2) {
                gloveColor = 0x222222
            } else if (gr < 0.5) {
                gloveColor = helmetColor
            } else if (gr < 0.7) {
                gloveColor = skinColor
            } else {
                gloveColor = jacketColor
            }
        }

        // The result is cast to Int, so bagWeights must only hold Int values.
        bagKind = bagWeights.next() as Int
        // umbrellaColor is only set while it is -1, so the pose survives later rolls. A big bag
        // always switches it to POSE_ID_B, and a hand bag does so 20% of the time.
        if (umbrellaColor == -1) {
            umbrellaColor = TownManCharacter.POSE_ID_A
            if (bagKind == bigBagType || bagKind != 0 && Random.nextFloat() < 0.2) {
                umbrellaColor = TownManCharacter.POSE_ID_B
            }
        }
        // legWeights index 0 is bootType and index 1 is shoeType. Warmth raises the shoe weight
        // and lowers the boot weight.
        legWeights[shoeType] = MathUtil.interpolate(T, 5f, 15f, 0.01f, 1f)
        legWeights[bootType] = MathUtil.interpolate(T, 5f, 20f, 1f, 0.1f)
        legType = RandomUtils.weightedIndex(legWeights)
        if (legType == bootType) {
            trousersColor = RandomUtils.randomElement(ManPalettes.instance.shoesColors)
        } else {
            // The shoe color is chosen in bands: 10% color 0, 30% helmetColor, 30% gloveColor and
            // 30% skinColor. It is then lifted to at least 0.4 saturation and 0.5 lightness, so a
            // lightness of 0.2 becomes 0.5.
            val r = Random.nextFloat()
            if (r < 0.1) {
                trousersColor = 0
            } else if (r < 0.4) {
                trousersColor = helmetColor
            } else if (r < 0.7) {
                trousersColor = gloveColor
            } else {
                trousersColor = skinColor
            }
            HslUtil.rgbToHsl(trousersColor, tint).also {
                it.saturation = it.saturation.coerceAtLeast(0.4f)
                it.lightness = it.lightness.coerceAtLeast(0.5f)
                trousersColor = HslUtil.hslToRgb(it)
            }
        }

        // Without a bag, bagColor2 keeps its previous value, since no bag layer is drawn that
        // would use it.
        if (bagKind != 0) {
            bagColor2 = if (Random.nextFloat() < 0.5) {
                helmetColor
            } else {
                trousersColor
            }
        }

        bagColor = RandomUtils.randomElement(ManPalettes.instance.bowColors)
        // The accent color is bagColor with saturation capped at 0.9 and lightness raised to at
        // least 0.25.
        HslUtil.rgbToHsl(bagColor, tint).also {
            it.saturation = it.saturation.coerceAtMost(0.90f)
            it.lightness = it.lightness.coerceAtLeast(0.25f)
            bagAccentColor = HslUtil.hslToRgb(it)
        }
        bodyType = "plain"
    }

    override fun createArmature(name: String): Armature {
        // The layers read the fields from the last rollRareEvent, or the field defaults if no roll
        // has run yet. They are applied after the base armature is built.
        val armature: Armature = super.createArmature(name)
        applyHeadLayers(armature)
        applyCoatLayers(armature)
        applyHands(armature)
        applyLegs(armature)
        return armature
    }

    override fun handName(armature: Armature): String {
        // Mirrors the visibility rule in applyHands, so the returned bone name is the hand that is
        // shown.
        if (umbrellaColor == TownManCharacter.POSE_ID_B) return "HandDown"
        if (umbrellaColor == 2) return "HandBabyCarriage"
        return "Hand" + sideName(armature)
    }

    companion object {
        /**
         * These ids index hairWeights and key hairStyleNames, so the three must stay in step, with
         * hairStyleCount as the array size.
         */
        private val hairShortId = 0
        private val hairLongId = 1
        private val hair1Id = 2
        private val hair2Id = 3
        private val hair3Id = 4
        private val hairStyleCount = 5

        private val hairStyleNames = mapOf(
                0 to "hairShort",
                1 to "hairLong",
                2 to "hair1",
                3 to "hair2",
                4 to "hair3"
        )

        private val hatTypeHat = 1
        private val hatTypeCap = 2
        private val hatTypeBeret = 3
        private val hatTypeCount = 4

        /**
         * These index the two-slot legWeights array; collar, scarf, skirt and bag ids likewise
         * index their own arrays or weights.
         */
        private val bootType = 0
        private val shoeType = 1

        private val collarType = 1
        private val scarfType = 2
        private val topTypeCount = 3

        private val skirtType = 1
        private val miniSkirtType = 2
        private val skirtTypeCount = 3

        val handBagType = 1
        val bigBagType = 2
        private val bagTypeCount = 3
    }
}
