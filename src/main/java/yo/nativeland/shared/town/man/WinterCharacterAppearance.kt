/*
 * Rolls a random winter outfit for a town gentleman from the current temperature and his state,
 * then dresses each DragonBones armature built for him with it. rollRareEvent reads the
 * temperature, rolls face and hair, hands off to one state-specific randomizer that sets hat,
 * garment, pants and leg fields, and then calls finalizeChoices to fill any field still at -1 and
 * derive the dependent flags. createArmature only reads those stored fields, so every armature
 * built after a roll shows the same outfit; the bear, moroz and claus states skip the rolls and
 * show variant parts instead. Most weights come from interpolate over temperature bands fed to
 * weightedIndex, so the weather shifts the odds rather than fixing the choice.
 */
package yo.nativeland.shared.town.man

import rs.core.random.RandomUtils
import kotlin.random.Random
import rs.core.MathUtil.interpolate
import rs.core.random.WeightedRandom
import rs.core.random.randomElement
import rs.core.random.requireRandomElement
import rs.core.random.weightedIndex
import rs.lib.mp.dragonBones.Armature
import rs.lib.mp.dragonBones.ArmatureFactory
import rs.lib.mp.dragonBones.Bone
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Outfit state lives in the private fields below and persists across calls, so one rollRareEvent
 * drives every later createArmature for names such as Front, Back, SitFront or Profile.
 */
class WinterCharacterAppearance(
    private val gentleman: Gentleman,
    armatureFactory: ArmatureFactory,
) : TownManCharacter(gentleman, armatureFactory) {


    /**
     * Copied from the weather at the start of rollRareEvent; every interpolate-based weight and
     * chance reads this snapshot, not live weather.
     */
    private var temperature = 0f
    private var hasBaldHair = false
    private var hasBeard = false
    private var hasMoustache = false
    /**
     * Index into the *_BODY constants and into clothingWeights; T-shirt is 0, so it is also the
     * initial value before any roll.
     */
    private var clothingType = 0
    private var hasScarf = false
    private var hasShirtChest = false
    private var hasBodyChest = false
    private var hasShirtCollar = false
    private var hasTie = false
    private var hasBowTie = false
    private var hasTshirtStripes = false
    private var hasButtons = false
    private var hasJacket = false
    private var hasPants = false
    /**
     * Picked with hatWeights reused as scratch: randomizeHairAndBeard fills slots HAIR_DEFAULT and
     * HAIR_BALD, then weightedIndex returns the style.
     */
    private var hairStyle = HAIR_DEFAULT
    /**
     * Shared scratch table for hat rolls and the hair roll; each user fills it with zero first so
     * weights from the previous use do not leak in.
     */
    private val hatWeights = FloatArray(HAT_TYPE_COUNT)
    private val clothingWeights = FloatArray(BODY_TYPE_COUNT)
    private var scarfColor = 0xffffff
    private var bowTieColor = 0x555555
    private var tshirtStripeColor = 0xffffff
    /**
     * -1 means not chosen yet; finalizeChoices only rolls it while it is -1, so a value set
     * earlier survives later calls.
     */
    private var sleeveType = -1
    /**
     * Tri-state Int: -1 not rolled, 0 no accent, 1 accent; applyHandSleeves only reacts to 1.
     */
    private var hasSleeveAccent = -1
    private var sleeveAccentColor = 0xffffff
    /**
     * Supplies the hand item code in finalizeChoices: 0 (nothing) at weight 0.8, DIPLOMAT_ITEM
     * 0.1, PORTFEL_ITEM and VIOLIN_ITEM 0.02 each. The draw result is cast to Int, so any
     * replacement must yield Int values.
     */
    var colorChooser: WeightedRandom =
        WeightedRandom(
            *arrayOf(
                0.8f to 0,
                0.1f to DIPLOMAT_ITEM,
                0.02f to PORTFEL_ITEM,
                0.02f to VIOLIN_ITEM,
            ),
        )
    /**
     * -1 until finalizeChoices draws from colorChooser; nothing shown resets it, so the first draw
     * sticks for later rolls.
     */
    private var handItem = -1
    private val handItemColor = 0xffffff
    private var pantsColor = 0xffffff
    /**
     * Same tri-state as hasSleeveAccent; applyLeg draws a sock only for 1.
     */
    private var hasSocks = -1
    private var sockColor = 0xffffff
    /**
     * Weight table for legType, indexed by the LEG_* constants; randomizeBodyClothes writes its
     * LEG_SHOE slot before drawing.
     */
    private val legWeights = FloatArray(LEG_TYPE_COUNT)
    private var legType = LEG_BARE

    /**
     * Configures the base class pose settings for this character before any armature is built.
     */
    init {
        poseCount = 9
        newspaperPose = 5
    }

    /**
     * Dresses STATE_BEAR: no garment rolls, only the bear variant parts, hidden hand props and an
     * optional enlarged hat on the head.
     */
    private fun dressBear(
        armature: Armature,
    ) {
        // Candidate hats: the ushanka always, plus cap and summer hat only above 15 degrees.
        val list = ArrayList<Int>()
        list.add(USHANKA_HAT)
        if (temperature > 15f) {
            list.add(CAP_HAT)
            list.add(SUMMER_HAT)
        }
        // Reset to 0 (no hat) so randomizeHat sees a value other than -1 and skips its own roll,
        // keeping the 75% hatless outcome; it still picks helmetColor for whatever hat is set.
        sitStep = 0
        if (Random.nextFloat() < 0.25) {
            sitStep = list.toTypedArray().requireRandomElement()
        }
        randomizeHat()
        hideHandItems(armature)
        applyCharacterVariant(armature, "bear")


        // attachHeadgear returns a display only for a non-zero sitStep; when hatless it returns
        // null and nothing is scaled. The hat is enlarged (1.3 for the ushanka, 1.5 otherwise) and
        // shifted by HEAD_OFFSET times gentleman.scale, e.g. scale 2 moves it by -10.5 in x and
        // about -7.17 in y.
        val head = attachHeadgear(armature.getBone("Head"))
        if (head != null) {
            val scale = if (sitStep == USHANKA_HAT) 1.3f else 1.5f
            head.scaleX = scale
            head.scaleY = scale
            head.x += HEAD_OFFSET.data[0] * gentleman.scale
            head.y += HEAD_OFFSET.data[1] * gentleman.scale
        }
    }

    /**
     * Draws the torso layers on the Body bone from clothingType and the collar, chest, tie and
     * scarf flags; skinColor carries the main garment color here, shadeColor the body tint.
     */
    private fun applyBodyClothes(armature: Armature) {
        val bone = armature.getBone("Body")
        val container = bone.slotDisplay as DisplayObjectContainer
        if (clothingType == COAT_BODY) {
            bone.setDisplayIndex("coat", skinColor)
        }
        if (clothingType == WINTER_JACKET_BODY) {
            bone.setDisplayIndex("winterJacket", skinColor)
        }
        if (clothingType == JACKET_BODY) {
            bone.setDisplayIndex("jacket", skinColor)
        }
        // T-shirt and long shirt share the "tshirt" base; the long shirt adds "shirtLong" over it,
        // and stripes only appear on either of these two.
        val tshirt = clothingType == TSHIRT_BODY || clothingType == LONG_SHIRT_BODY
        if (tshirt) bone.setDisplayIndex("tshirt", skinColor)
        if (tshirt && hasTshirtStripes) bone.setDisplayIndex("tShirtStripes", tshirtStripeColor)
        if (clothingType == LONG_SHIRT_BODY) bone.setDisplayIndex("shirtLong", skinColor)
        if (hasShirtCollar) bone.setDisplayIndex("shirtCollar", skinColor)
        if (hasShirtChest) bone.createDisplay("shirtChest", shirtColor)
        if (hasBodyChest) bone.setDisplayIndex("bodyChest", shadeColor)
        if (hasTie) bone.findDisplay("tie")
        if (hasBowTie) bone.createDisplay("bowTie", bowTieColor)
        if (hasScarf) applyScarf(armature)
        if (hasButtons) bone.findDisplay("buttons")
        // SitFront has its own PelvisFront bone, handled by applyPelvisFront, so the pelvis is
        // tinted here only on the other armatures and only for shirts and the jacket.
        if (armature.name != "SitFront") {
            if (clothingType == TSHIRT_BODY || clothingType == LONG_SHIRT_BODY || clothingType == JACKET_BODY) {
                bone.setDisplayIndex("pelvis", pantsColor)
            }
        }
    }

    /**
     * Draws skin tinted shadeColor, brows in hairColor, then at most one of glasses or sunglasses
     * by weatherState, and the mask when umbrellaUp is set.
     */
    private fun applyFaceDetails(bone: Bone) {
        bone.setDisplayIndex("skin", shadeColor)
        bone.createDisplay("brow", hairColor)
        if (weatherState == TownManCharacter.stateA) {
            bone.findDisplay("glasses")
        } else if (weatherState == TownManCharacter.stateB) {
            bone.findDisplay("sunglasses")
        }
        if (umbrellaUp) {
            bone.findDisplay("medMask")
        }
    }



    /**
     * The default style draws "hair"; the bald style draws none, showing "baldHair" only when
     * hasBaldHair was rolled. Beard and moustache are independent of the style.
     */
    private fun applyHairDetails(bone: Bone) {
        if (hairStyle == HAIR_DEFAULT) {
            bone.createDisplay("hair", hairColor)
        }
        if (hasBaldHair) {
            bone.createDisplay("baldHair", hairColor)
        }
        if (hasBeard) {
            bone.createDisplay("beard", hairColor)
        }
        if (hasMoustache) {
            bone.createDisplay("moustache", hairColor)
        }
    }

    /**
     * Dresses one arm that comes either as a single Hand<side> bone or as a Shoulder<side> bone
     * with a Forearm<side> bone; sleeve stays null on the first layout and selects which branch
     * runs below.
     */
    private fun applyHandSleeves(
        armature: Armature,
        side: String,
    ) {
        var bone = armature.findBone("Hand$side")
        var sleeve: Bone?
        var skin: Bone?
        if (bone != null) {
            // When umbrellaColor is not POSE_ID_A and this is the hand on handSide, the whole hand
            // is hidden and nothing else is drawn for it.
            if (umbrellaColor != TownManCharacter.POSE_ID_A && handSide == side) {
                bone.isVisible = false
                return
            }
            if (handItem == DIPLOMAT_ITEM) {
                bone.setDisplayIndex("diplomat", handItemColor)
            }
            if (handItem == PORTFEL_ITEM) {
                bone.setDisplayIndex("portfel", handItemColor)
            }
            if (handItem == VIOLIN_ITEM) {
                bone.setDisplayIndex("violin", handItemColor)
            }
            sleeve = null
            skin = null
        } else {
            // No hand bone: fall back to the shoulder and forearm pair; if the shoulder is missing
            // too, bone stays null and the arm is skipped.
            bone = armature.findBone("Shoulder$side")
            if (bone != null) {
                skin = armature.getBone("Forearm$side")
                sleeve = bone
            } else {
                skin = null
                sleeve = null
            }
        }
        if (bone != null) {
            // clothesColor starts as shadeColor and switches to sleeveAccentColor only when
            // hasSleeveAccent is 1; it tints bare skin on the shoulder and forearm bones only, the
            // single-hand paths below use shadeColor.
            clothesColor = shadeColor
            if (hasSleeveAccent == 1) {
                clothesColor = sleeveAccentColor
            }
            if (sleeve == null) {
                // A hand bone carrying a "shoulder" sprite holds both segments itself: sleeve
                // layers go into its shoulder and forearm sub-containers (the forearm only for
                // long sleeves), each followed by skin.
                if (bone.findFbSprite("shoulder") != null) {
                    val shoulder = bone.createSlotDisplay("shoulder") as DisplayObjectContainer
                    val forearm = bone.createSlotDisplay("forearm") as DisplayObjectContainer
                    if (sleeveType == SLEEVE_LONG) {
                        bone.attachDisplay(shoulder, "sleeve", skinColor)
                    } else if (sleeveType == SLEEVE_SHORT) {
                        bone.attachDisplay(shoulder, "shortSleeve", skinColor)
                    }
                    bone.attachDisplay(shoulder, "skin", shadeColor)
                    if (sleeveType == SLEEVE_LONG) {
                        bone.attachDisplay(forearm, "sleeve", skinColor)
                    }
                    bone.attachDisplay(forearm, "skin", shadeColor)
                    return
                }
                if (sleeveType == SLEEVE_LONG) {
                    bone.setDisplayIndex("sleeve", skinColor)
                } else if (sleeveType == SLEEVE_SHORT) {
                    bone.setDisplayIndex("shortSleeve", skinColor)
                }
                bone.setDisplayIndex("skin", shadeColor)
                return
            }
            // Separate shoulder bone: a long sleeve covers the shoulder with no skin, while no
            // sleeve (0) or a short sleeve shows skin in clothesColor. E.g. SLEEVE_SHORT with
            // accent 1 gives a shortSleeve in skinColor plus skin in sleeveAccentColor.
            if (sleeveType == SLEEVE_LONG) {
                sleeve.setDisplayIndex("sleeve", skinColor)
            }
            if (sleeveType == SLEEVE_SHORT) {
                sleeve.setDisplayIndex("shortSleeve", skinColor)
            }
            if (sleeveType == 0 || sleeveType == SLEEVE_SHORT) {
                sleeve.setDisplayIndex("skin", clothesColor)
            }
            if (sleeveType == SLEEVE_LONG && skin != null) {
                skin.setDisplayIndex("sleeve", skinColor)
            }
            if (skin != null) {
                skin.setDisplayIndex("skin", clothesColor)
            }
        }
    }

    /**
     * HandDown is shown only for POSE_ID_B, which finalizeChoices picks when a hand item is
     * carried; the other three hands go through applyHandSleeves, which skips sides whose bones
     * are absent.
     */
    private fun applyHands(armature: Armature) {
        val bone = armature.findBone("HandDown")
        if (bone != null) {
            bone.isVisible = umbrellaColor == TownManCharacter.POSE_ID_B
            if (bone.isVisible) {
                applyHandSleeves(armature, "Down")
            }
        }
        applyHandSleeves(armature, "Left")
        applyHandSleeves(armature, "Right")
        applyHandSleeves(armature, "Umbrella")
    }

    /**
     * Finds the HAT_NAMES entry at position sitStep, from 1 up; the summer hat keeps its own
     * colors while every other hat is tinted helmetColor. E.g. sitStep 4 draws "ushanka" in
     * helmetColor.
     */
    private fun attachHeadgear(bone: Bone): DisplayObject? {
        var i = 1
        val length = HAT_NAMES.size
        while (i < length) {
            val name = HAT_NAMES[i]
            if (sitStep != i) {
                i++
                continue
            }
            return if (i == SUMMER_HAT) {
                bone.findDisplay(name)
            } else {
                bone.createDisplay(name, helmetColor)
            }
        }
        // Reached when sitStep is 0 or outside HAT_NAMES; in that case a seated character gets
        // applyHelmet and the caller receives null.
        if (seated) {
            applyHelmet(bone)
        }
        return null
    }

    /**
     * Face first, then hair, then headgear, all on the same Head bone.
     */
    private fun applyHead(armature: Armature) {
        val bone = armature.getBone("Head")
        applyFaceDetails(bone)
        applyHairDetails(bone)
        attachHeadgear(bone)
    }

    /**
     * Dresses one leg: with a Thigh<side> bone the pants go on the thigh and later layers go
     * straight onto the Leg bone (null container); otherwise the Leg bone's own "thigh" display is
     * tinted and its "leg" slot receives the layers.
     */
    private fun applyLeg(
        armature: Armature,
        side: String,
    ) {
        val bone = armature.getBone("Leg$side")
        val bone2 = armature.findBone("Thigh$side")
        val container: DisplayObjectContainer?
        if (bone2 != null) {
            container = null
            bone2.attachDisplay(null, "pants", pantsColor)
        } else {
            bone.getDisplay("thigh").setColorLight(pantsColor)
            container = bone.createSlotDisplay("leg") as DisplayObjectContainer
        }
        if (hasPants) {
            bone.attachDisplay(container, "pants", pantsColor)
        }
        // Skin shows with either shoe type or without pants; LEG_BARE with pants draws no skin.
        if (legType == LEG_SHOE || legType == LEG_SHOE_ALT || !hasPants) {
            bone.attachDisplay(container, "skin", shadeColor)
        }
        if (hasSocks == 1) {
            bone.createDisplayAt(container, "sock", sockColor)
        }
        // trousersColor is the shoe tint here; LEG_SHOE and LEG_SHOE_ALT pick different shoe
        // displays.
        if (legType == LEG_SHOE) {
            bone.createDisplayAt(container, "shoe", trousersColor)
        }
        if (legType == LEG_SHOE_ALT) {
            bone.createDisplayAt(container, "shoe2", trousersColor)
        }
    }

    private fun applyLegs(armature: Armature) {
        applyLeg(armature, "Left")
        applyLeg(armature, "Right")
    }

    /**
     * Dresses STATE_MOROZ with fixed white shade and near-white hair, the moroz parts on every
     * bone, and a beard and moustache always; unlike bear and claus, the hand props stay visible.
     */
    private fun dressMoroz(
        armature: Armature,
    ) {
        shadeColor = 0xffffff
        hairColor = 0xeeeeee
        applyCharacterVariant(armature, "moroz")


        val bone = armature.getBone("Head")
        applyFaceDetails(bone)
        bone.createDisplay("beard", hairColor)
        bone.createDisplay("moustache", hairColor)
    }

    /**
     * Same as dressMoroz with the claus parts, except the hand props are hidden first.
     */
    private fun dressClaus(
        armature: Armature,
    ) {
        shadeColor = 0xffffff
        hairColor = 0xeeeeee
        hideHandItems(armature)
        applyCharacterVariant(armature, "claus")

        val bone = armature.getBone("Head")
        applyFaceDetails(bone)
        bone.createDisplay("beard", hairColor)
        bone.createDisplay("moustache", hairColor)
    }



    /**
     * The front pelvis is visible only with a T-shirt and then tinted pantsColor; every other
     * garment hides it.
     */
    private fun applyPelvisFront(armature: Armature) {
        val bone = armature.getBone("PelvisFront")
        val display = bone.slotDisplay as DisplayObject
        val flag = clothingType == TSHIRT_BODY
        bone.isVisible = flag
        if (flag) {
            display.setColorLight(pantsColor)
        }
    }

    private fun applyScarf(armature: Armature) {
        // On the Front, Back and SitFront armatures the scarf goes on the Head bone, on any other
        // armature on the Body bone.
        val name = if (armature.name == "Front" || armature.name == "Back" || armature.name == "SitFront") "Head" else "Body"
        armature.getBone(name).setDisplayIndex("scarf", scarfColor)
    }

    /**
     * Used by the three special states; it visits every bone in index order and discards
     * findDisplay's result, relying only on its effect on each bone.
     */
    private fun applyCharacterVariant(
        armature: Armature,
        variant: String,
    ) {
        val bones = armature.bones
        val size = bones.size
        for (i in 0 until size) {
            bones[i].findDisplay(variant)
        }
    }

    /**
     * Returns false for cap, cup, baseball, panama, military and peaked hats and true for none,
     * plain, ushanka, cylinder and summer; randomizeBodyClothes uses it to gate the jacket's tie
     * roll.
     */
    private fun isHatAllowed(): Boolean {
        val hat = sitStep
        return hat != CAP_HAT && hat != CUP_HAT && hat != BASEBALL_HAT && hat != PANAMA_HAT && hat != MILITARY_HAT && hat != PEAKED_HAT
    }

    /**
     * Weight for one body type at the current temperature: coat and winter jacket share one band
     * that falls from 1 at 5 degrees to 0 at 16, the T-shirt rises between 18 and 25, the long
     * shirt falls between 15 and 25 and the jacket rises between 8 and 15; any other index gets 0.
     */
    private fun getClothingWeight(
        i: Int,
    ): Float {
        val g = interpolate(temperature, 5f, 16f, 1f, 0f)
        if (i == COAT_BODY) {
            return g
        }
        if (i == WINTER_JACKET_BODY) {
            return g
        }
        if (i == TSHIRT_BODY) {
            return interpolate(temperature, 18f, 25f, 0f, 1f)
        }
        if (i == LONG_SHIRT_BODY) {
            return interpolate(temperature, 15f, 25f, 1f, 0f)
        }
        if (i == JACKET_BODY) {
            return interpolate(temperature, 8f, 15f, 0f, 1f)
        }
        return 0f
    }

    /**
     * Rises from 0 at 0 degrees to 0.8 at 30, e.g. 0.4 at 15; randomizeHat and
     * randomizeSweaterLook use it as the chance of forcing sitStep to 0, i.e. no hat.
     */
    private fun getScarfChance(): Float = interpolate(temperature, 0f, 30f, 0f, 1f) * 0.8f

    /**
     * Uses getBone, not findBone, so all three bones are expected to exist in every armature
     * passed here.
     */
    private fun hideHandItems(armature: Armature) {
        armature.getBone("HandDown").setVisible(false)
        armature.getBone("HandUmbrella").setVisible(false)
        armature.getBone("Umbrella").setVisible(false)
    }

    /**
     * Fills whatever the state randomizer left unset and derives dependent flags; its order
     * matters because the sleeve accent reads sleeveType and chooseSocks reads legType and
     * hasPants.
     */
    private fun finalizeChoices() {
        updateWeatherState()
        updateUmbrellaNeeded()
        if (handItem == -1) {
            handItem = colorChooser.next() as Int
        }
        // The pose is set once: POSE_ID_A with empty hands, POSE_ID_B when any hand item was
        // drawn, which in turn makes handName return "HandDown".
        if (umbrellaColor == -1) {
            umbrellaColor = TownManCharacter.POSE_ID_A
            if (handItem != 0) {
                umbrellaColor = TownManCharacter.POSE_ID_B
            }
        }
        if (clothingType == COAT_BODY) {
            hasButtons = Random.nextFloat() < 0.5
        }
        if (sleeveType == -1) {
            chooseSleeveType()
        }
        if (hasSleeveAccent == -1) {
            randomizeSleeveAccent()
        }
        // A collar forces the body chest and any tie or bow tie forces the shirt chest; these
        // flags are only ever turned on here.
        if (hasShirtCollar) {
            hasBodyChest = true
        }
        if (hasTie || hasBowTie) {
            hasShirtChest = true
        }
        val clothing = clothingType
        hasJacket = clothing == TSHIRT_BODY || clothing == LONG_SHIRT_BODY || clothing == JACKET_BODY
        if (hasSocks == -1) {
            chooseSocks()
        }
    }

    /**
     * Fallback for states without their own look: randomizeHat runs first so helmetColor exists
     * for the scarf color below, then garment, neckwear, scarf, pants and shoes are rolled from
     * temperature.
     */
    private fun randomizeBodyClothes() {
        randomizeHat()
        clothingWeights.fill(0.0f)
        clothingWeights[COAT_BODY] = getClothingWeight(COAT_BODY)
        clothingWeights[WINTER_JACKET_BODY] = getClothingWeight(WINTER_JACKET_BODY)
        clothingWeights[LONG_SHIRT_BODY] = getClothingWeight(LONG_SHIRT_BODY)
        clothingWeights[JACKET_BODY] = getClothingWeight(JACKET_BODY)
        // The T-shirt weight is multiplied by 4, e.g. a raw 0.25 competes as 1.0 against the other
        // garments.
        clothingWeights[TSHIRT_BODY] = getClothingWeight(TSHIRT_BODY) * 4
        clothingType = clothingWeights.weightedIndex()
        val manPalette = ManPalettes.instance
        // The garment color in skinColor comes from the hair palette for a T-shirt and the coat
        // palette otherwise.
        val palette = if (clothingType == TSHIRT_BODY) WomanColors.instance.hairColors else manPalette.getCoatColors()
        skinColor = RandomUtils.randomElement(palette)
        val clothing = clothingType
        if (clothing == COAT_BODY) {
            hasTie = true
        } else if (clothing == JACKET_BODY) {
            // Jacket: only when isHatAllowed, a 50% tie, else a 90% bow tie with its own color;
            // with neither, a collar is added.
            if (isHatAllowed()) {
                val flag = 0.5 < Random.nextFloat()
                hasTie = flag
                if (!flag) {
                    hasBowTie = 0.1 < Random.nextFloat()
                    bowTieColor = RandomUtils.randomElement(manPalette.getScarfColors())
                }
            }
            if (!hasTie && !hasBowTie) {
                hasShirtCollar = true
            }
        } else if (clothing == TSHIRT_BODY) {
            hasShirtCollar = Random.nextFloat() < 0.5
            hasTshirtStripes = Random.nextFloat() < 0.1
            tshirtStripeColor = RandomUtils.randomElement(WomanColors.instance.hairColors)
        } else if (clothing == LONG_SHIRT_BODY) {
            hasShirtCollar = Random.nextFloat() < 0.5
        }
        // Scarf chance is half of a weight that falls from 1 at 0 degrees to 0 at 8, so at most
        // 50%; half the scarves reuse helmetColor and match the hat.
        val g = interpolate(temperature, 0f, 8f, 1f, 0f)
        hasScarf = Random.nextFloat() < g * 0.5
        scarfColor = if (Random.nextFloat() < 0.5) RandomUtils.randomElement(manPalette.getGlassesColors()) else helmetColor
        hasPants = true
        if (clothingType == TSHIRT_BODY) {
            hasPants = rollLongPants()
        }
        // With pants the color comes from bootColors; a pantless T-shirt draws from the hair
        // palette instead.
        pantsColor = if (hasPants) RandomUtils.randomElement(manPalette.bootColors) else RandomUtils.randomElement(WomanColors.instance.hairColors)
        legWeights[LEG_SHOE] = interpolate(temperature, 5f, 15f, 0.01f, 1f)
        legType = legWeights.weightedIndex()
        val skirtColor = manPalette.getSkirtColors()
        // Shoe tint: shoes palette above 10 degrees, skirt palette at 10 or below.
        trousersColor = RandomUtils.randomElement(if (temperature > 10f) manPalette.shoesColors else skirtColor)
    }

    /**
     * cacheShadeColor must come first because randomizeHairAndBeard compares shadeColor with
     * 0x555555 to force black hair.
     */
    private fun randomizeLook() {
        cacheShadeColor()
        randomizeHairAndBeard()
        chooseHairColor()
    }

    /**
     * STATE_COAT: hatless weight grows from 0 at 5 degrees to 1 at 25 against a fixed cup (1) and
     * military (0.5); the garment is only a long shirt or T-shirt in fixed dark colors, with
     * LEG_SHOE_ALT shoes.
     */
    private fun randomizeCoatLook() {
        hatWeights.fill(0.0f)
        hatWeights[0] = interpolate(temperature, 5f, 25f, 0f, 1f)
        hatWeights[CUP_HAT] = 1f
        hatWeights[MILITARY_HAT] = 0.5f
        sitStep = hatWeights.weightedIndex()
        // helmetColor is only set when still -1, so a color chosen earlier is kept.
        if (helmetColor == -1) {
            helmetColor = 0x303030
        }
        clothingWeights.fill(0.0f)
        clothingWeights[LONG_SHIRT_BODY] = getClothingWeight(LONG_SHIRT_BODY)
        clothingWeights[TSHIRT_BODY] = getClothingWeight(TSHIRT_BODY)
        clothingType = clothingWeights.weightedIndex()
        skinColor = 0x303030
        hasPants = rollLongPants()
        pantsColor = 0x303030
        legType = LEG_SHOE_ALT
        trousersColor = RandomUtils.randomElement(ManPalettes.instance.skirtColors)
    }

    /**
     * STATE_JACKET: 10% hatless, else the summer hat; always a striped T-shirt with collar, no
     * pants, so applyLeg shows bare skin above the shoes.
     */
    private fun randomizeJacketLook() {
        val i = SUMMER_HAT
        sitStep = if (Random.nextFloat() < 0.1) 0 else i
        clothingType = TSHIRT_BODY
        val pal = ManPalettes.instance
        skinColor = RandomUtils.randomElement(pal.getBagStrapColors())
        hasShirtCollar = true
        hasTshirtStripes = true
        tshirtStripeColor = RandomUtils.randomElement(pal.getBowColors())
        hasPants = false
        pantsColor = 0xeeeeee
        legType = LEG_SHOE
        trousersColor = RandomUtils.randomElement(pal.shoesColors)
    }

    /**
     * STATE_SHIRT: plain and cylinder hats fade between 5 and 25 degrees while the cap grows
     * between -5 and 10; only the coat weight is filled before the garment draw.
     */
    private fun randomizeShirtLook() {
        hatWeights.fill(0.0f)
        hatWeights[PLAIN_HAT] = interpolate(temperature, 5f, 25f, 1f, 0f)
        hatWeights[CYLINDER_HAT] = interpolate(temperature, 5f, 25f, 1f, 0f)
        hatWeights[CAP_HAT] = interpolate(temperature, -5f, 10f, 0f, 1f)
        sitStep = hatWeights.weightedIndex()
        if (helmetColor == -1) {
            helmetColor = RandomUtils.randomElement(ManPalettes.instance.nightColors)
        }
        clothingWeights.fill(0.0f)
        clothingWeights[COAT_BODY] = getClothingWeight(COAT_BODY)
        clothingType = clothingWeights.weightedIndex()
        val pal = ManPalettes.instance
        skinColor = RandomUtils.randomElement(pal.getCoatColors())
        if (clothingType == TSHIRT_BODY) {
            val flag = Random.nextFloat() < 0.5
            hasShirtCollar = flag
            if (!flag) {
                hasTie = 0.5 < Random.nextFloat()
            }
        }
        // This roll runs for every garment and can overwrite hasTie from the branch above: 50%
        // tie, else a 90% bow tie.
        if (Random.nextFloat() < 0.5) {
            hasTie = true
        } else {
            hasBowTie = 0.1 < Random.nextFloat()
        }
        hasShirtChest = hasTie || hasBowTie
        hasPants = true
        pantsColor = RandomUtils.randomElement(pal.bootColors)
        legType = LEG_SHOE
        trousersColor = RandomUtils.randomElement(pal.getSkirtColors())
    }

    /**
     * Bare arms (sleeveType 0) never get an accent; otherwise the chance falls from 1 at -5
     * degrees to 0 at 15, e.g. 0.5 at 5, and the accent color is helmetColor or skinColor with
     * equal odds.
     */
    private fun randomizeSleeveAccent() {
        hasSleeveAccent = 0
        if (sleeveType != 0) {
            hasSleeveAccent = if (Random.nextFloat() < interpolate(temperature, -5f, 15f, 1f, 0f)) 1 else 0
        }
        if (hasSleeveAccent != 0) {
            sleeveAccentColor = if (Random.nextFloat() < 0.5) helmetColor else skinColor
        }
    }

    /**
     * A 0x555555 shade forces hair color 0; style is 90% default, 10% bald with a 50% chance of
     * bald hair, and beard and moustache each come at 10% independently.
     */
    private fun randomizeHairAndBeard() {
        val pal = ManPalettes.instance
        hairColor = randomElement(pal.getDayColors())
        if (shadeColor == 0x555555) {
            hairColor = 0
        }
        hatWeights.fill(0.0f)
        hatWeights[HAIR_DEFAULT] = 0.9f
        hatWeights[HAIR_BALD] = 0.1f
        hairStyle = hatWeights.weightedIndex()
        if (hairStyle == HAIR_BALD) {
            hasBaldHair = Random.nextFloat() < 0.5
        }
        hasBeard = Random.nextFloat() < 0.1
        hasMoustache = Random.nextFloat() < 0.1
        hairColor = RandomUtils.randomElement(pal.getDayColors())
        if (shadeColor == 0x555555) {
            hairColor = 0
        }
    }

    /**
     * Rolls only while sitStep is -1, and weights are filled only when gentleman.state is 0; any
     * set sitStep is kept, and in all cases a fresh helmetColor is drawn for the resulting hat.
     */
    private fun randomizeHat() {
        var i = sitStep
        if (i == -1) {
            hatWeights.fill(0.0f)
            if (gentleman.state == 0) {
                hatWeights[MILITARY_HAT] = 0.5f
                hatWeights[PLAIN_HAT] = interpolate(temperature, 5f, 16f, 1f, 0f)
                hatWeights[CAP_HAT] = interpolate(temperature, -5f, 10f, 0f, 1f)
                // Baseball, panama and peaked hats share one weight rising from 0 at 10 degrees to
                // 1 at 25; military stays at 0.5 and the ushanka appears only below 0 degrees.
                val g = interpolate(temperature, 10f, 25f, 0f, 1f)
                hatWeights[BASEBALL_HAT] = g
                hatWeights[PANAMA_HAT] = g
                hatWeights[PEAKED_HAT] = g
                hatWeights[SUMMER_HAT] = interpolate(temperature, 20f, 25f, 0f, 1f)
                hatWeights[CUP_HAT] = interpolate(temperature, 5f, 16f, 1f, 0f)
                hatWeights[USHANKA_HAT] = interpolate(temperature, -5f, 0f, 1f, 0f)
            }
            i = hatWeights.weightedIndex()
            if (Random.nextFloat() < getScarfChance()) {
                i = 0
            }
            sitStep = i
        }
        val palettes = ManPalettes.instance
        var palette = palettes.getDressColors()
        // Hat color palettes: plain, cylinder and cap use night colors, military uses night colors
        // or 20% umbrella colors, ushanka and cup use hat colors, and every other value, including
        // 0, uses dress colors.
        if (i != CYLINDER_HAT && i != PLAIN_HAT && i != CAP_HAT) {
            if (i == MILITARY_HAT) {
                palette = palettes.getNightColors()
                if (Random.nextFloat() < 0.2) {
                    palette = palettes.getUmbrellaColors()
                }
            } else if (i == USHANKA_HAT || i == CUP_HAT) {
                palette = palettes.getHatColors()
            }
        } else {
            palette = palettes.getNightColors()
        }
        helmetColor = RandomUtils.randomElement(palette)
    }

    /**
     * Probability of long pants falls from 1 at 10 degrees to 0 at 30, e.g. 0.5 at 20.
     */
    private fun rollLongPants(): Boolean {
        val g = interpolate(temperature, 10f, 30f, 1f, 0f)
        return Random.nextFloat() < g
    }

    /**
     * Long sleeves for every garment except the T-shirt, which gets no sleeves 20% of the time and
     * short sleeves otherwise.
     */
    private fun chooseSleeveType() {
        sleeveType = SLEEVE_LONG
        if (clothingType == TSHIRT_BODY) {
            sleeveType = if (Random.nextFloat() < 0.2) 0 else SLEEVE_SHORT
        }
    }

    /**
     * Socks are rolled only with LEG_SHOE or with pantless LEG_SHOE_ALT; otherwise hasSocks stays
     * -1, finalizeChoices tries again on the next roll and applyLeg draws no sock.
     */
    private fun chooseSocks() {
        if (legType != LEG_SHOE) {
            if (legType != LEG_SHOE_ALT || hasPants) {
                return
            }
        }
        hasSocks = if (Random.nextFloat() < 0.3) 1 else 0
        sockColor = RandomUtils.randomElement(ManPalettes.instance.trousersColors)
    }

    /**
     * STATE_BAG: one umbrella-palette color serves hat (if unset), garment and pants; 10% hatless,
     * else the military hat, and the garment is drawn from coat, long shirt and a fourfold T-shirt
     * weight.
     */
    private fun randomizeBagLook() {
        val palettes = ManPalettes.instance
        val randomColor = RandomUtils.randomElement(palettes.getUmbrellaColors())
        val roll = Random.nextFloat()
        sitStep = if (roll < 0.1) 0 else MILITARY_HAT
        if (helmetColor == -1) {
            helmetColor = randomColor
        }
        clothingWeights.fill(0.0f)
        clothingWeights[COAT_BODY] = getClothingWeight(COAT_BODY)
        clothingWeights[LONG_SHIRT_BODY] = getClothingWeight(LONG_SHIRT_BODY)
        clothingWeights[TSHIRT_BODY] = getClothingWeight(TSHIRT_BODY) * 4
        clothingType = clothingWeights.weightedIndex()
        skinColor = randomColor
        if (clothingType == TSHIRT_BODY) {
            val flag = Random.nextFloat() < 0.5
            hasShirtCollar = flag
            if (!flag) {
                hasTie = 0.5 < Random.nextFloat()
            }
        }
        hasPants = true
        pantsColor = randomColor
        legType = LEG_SHOE
        trousersColor = RandomUtils.randomElement(palettes.getSkirtColors())
    }

    /**
     * STATE_SWEATER: four equally weighted hats, replaced by no hat at getScarfChance odds; always
     * the jacket, with a 20% bow tie or else a collar, and one bag color for hat, garment, pants
     * and shoes.
     */
    private fun randomizeSweaterLook() {
        val pal = ManPalettes.instance
        val randomColor = RandomUtils.randomElement(pal.getBagColors())
        hatWeights.fill(0.0f)
        hatWeights[PLAIN_HAT] = 1f
        hatWeights[PANAMA_HAT] = 1f
        hatWeights[CAP_HAT] = 1f
        hatWeights[SUMMER_HAT] = 1f
        val index = hatWeights.weightedIndex()
        val roll = Random.nextFloat()
        val scarfChance = getScarfChance()
        sitStep = if (roll < scarfChance) 0 else index
        if (helmetColor == -1) {
            helmetColor = randomColor
        }
        clothingType = JACKET_BODY
        skinColor = randomColor
        hasBowTie = 0.8 < Random.nextFloat()
        bowTieColor = RandomUtils.randomElement(pal.getScarfColors())
        if (!hasBowTie) {
            hasShirtCollar = true
        }
        hasPants = true
        pantsColor = randomColor
        legType = LEG_SHOE
        trousersColor = randomColor
    }

    /**
     * STATE_DEFAULT: always the military hat and everything in 0x303030; only the garment (long
     * shirt or T-shirt) and long pants are rolled.
     */
    private fun randomizeDefaultLook() {
        sitStep = MILITARY_HAT
        if (helmetColor == -1) {
            helmetColor = 0x303030
        }
        clothingWeights.fill(0.0f)
        clothingWeights[LONG_SHIRT_BODY] = getClothingWeight(LONG_SHIRT_BODY)
        clothingWeights[TSHIRT_BODY] = getClothingWeight(TSHIRT_BODY)
        clothingType = clothingWeights.weightedIndex()
        skinColor = 0x303030
        hasPants = rollLongPants()
        pantsColor = 0x303030
        legType = LEG_SHOE_ALT
        trousersColor = 0x303030
    }

    private fun chooseHairColor() {
        plainTint = RandomUtils.randomElement(ManPalettes.instance.boatColors)
    }

    // Strips the bear, moroz and claus parts from every bone display
    private fun removeOtherCharacterParts(armature: Armature) {
        val bones = armature.bones
        val size = bones.size
        for (i in 0 until size) {
            val bone = bones[i]
            // Only bones whose slot display is a container are searched; each named child found is
            // detached from its parent and missing names are skipped.
            if (bone.slotDisplay is DisplayObjectContainer) {
                val container = bone.slotDisplay as DisplayObjectContainer
                val length = CHARACTER_NAMES.size
                for (j in 0 until length) {
                    val child = container.getChildByNameOrNull(CHARACTER_NAMES[j])
                    if (child != null) {
                        child.parent?.removeChild(child)
                    }
                }
            }
        }
    }

    /**
     * Reads the temperature even for special states, then returns early for them so their fields
     * are left untouched; every other state rolls the face first, then its own look, then
     * finalizeChoices.
     */
    override fun rollRareEvent() {
        temperature = gentleman.getWeather().temperature.value
        val state = gentleman.state
        if (state == Gentleman.STATE_BEAR || state == Gentleman.STATE_MOROZ || state == Gentleman.STATE_CLAUS) {
            return
        }
        randomizeLook()
        val state2 = gentleman.state
        if (state2 == Gentleman.STATE_SHIRT) {
            randomizeShirtLook()
        } else if (state2 == Gentleman.STATE_BAG) {
            randomizeBagLook()
        } else if (state2 == Gentleman.STATE_JACKET) {
            randomizeJacketLook()
        } else if (state2 == Gentleman.STATE_SWEATER) {
            randomizeSweaterLook()
        } else if (state2 == Gentleman.STATE_COAT) {
            randomizeCoatLook()
        } else if (state2 == Gentleman.STATE_DEFAULT) {
            randomizeDefaultLook()
        } else {
            randomizeBodyClothes()
        }
        finalizeChoices()
    }

    /**
     * Special states get only their dress method; others have the variant parts removed, then
     * head, body, SitFront's pelvis, hands and legs in that order, so the scarf drawn during the
     * body step can land on the Head bone.
     */
    override fun createArmature(name: String): Armature {
        val armature = super.createArmature(name)
        val state = gentleman.state
        if (state == Gentleman.STATE_BEAR) {
            dressBear(armature)
            return armature
        }
        if (state == Gentleman.STATE_MOROZ) {
            dressMoroz(armature)
            return armature
        }
        if (state == Gentleman.STATE_CLAUS) {
            dressClaus(armature)
            return armature
        }
        removeOtherCharacterParts(armature)
        applyHead(armature)
        applyBodyClothes(armature)
        if (armature.name == "SitFront") {
            applyPelvisFront(armature)
        }
        applyHands(armature)
        applyLegs(armature)
        return armature
    }

    /**
     * STATE_MOROZ gets its moroz part in place of the base class body parts; every other state
     * uses the base behavior.
     */
    override fun applyBodyParts(
        bone: Bone,
        container: DisplayObjectContainer?,
    ) {
        val z = gentleman.state == Gentleman.STATE_MOROZ
        if (z) {
            bone.createDisplayIn(container, "moroz")
        }
        if (!z) {
            super.applyBodyParts(bone, container)
        }
    }

    /**
     * With POSE_ID_B the carried item sits in HandDown; otherwise the hand follows the armature's
     * side name.
     */
    override fun handName(armature: Armature): String {
        if (umbrellaColor == TownManCharacter.POSE_ID_B) {
            return "HandDown"
        }
        return "Hand" + sideName(armature)
    }

    /**
     * Profile and Front use handName; other armatures use the hand opposite activeArmature's side,
     * e.g. side "Left" gives "HandRight", and a null activeArmature throws.
     */
    override fun activeHandName(armature: Armature): String {
        if (armature.name == "Profile" || armature.name == "Front") {
            return handName(armature)
        }
        val oppositeArmature = activeArmature ?: error("Required value was null.")
        val side = sideName(oppositeArmature)
        val sub = "Hand"
        val str = if (side == "Left") "Right" else "Left"
        return sub + str
    }

    companion object {

        /**
         * Must match the variant names passed to applyCharacterVariant so
         * removeOtherCharacterParts strips the same parts.
         */
        private val CHARACTER_NAMES = arrayOf("bear", "moroz", "claus")
        /**
         * Unscaled offset; dressBear multiplies it by gentleman.scale before adding it to the hat
         * position.
         */
        private val HEAD_OFFSET = Point2(-5.25f, -3.5874999f)
        /**
         * Hair style indices, used as slots in hatWeights during the hair roll.
         */
        private const val HAIR_DEFAULT = 0
        private const val HAIR_BALD = 1
        /**
         * Hat indices double as positions in HAT_NAMES and hatWeights; 0, named "no", means no
         * hat.
         */
        private const val CUP_HAT = 1
        private const val CAP_HAT = 2
        private const val PLAIN_HAT = 3
        private const val USHANKA_HAT = 4
        private const val BASEBALL_HAT = 5
        private const val CYLINDER_HAT = 6
        private const val PANAMA_HAT = 7
        private const val MILITARY_HAT = 8
        private const val PEAKED_HAT = 9
        private const val SUMMER_HAT = 10

        /**
         * Sizes hatWeights, so any new hat must stay at or below SUMMER_HAT or this count must
         * grow with it.
         */
        private const val HAT_TYPE_COUNT = SUMMER_HAT + 1
        /**
         * Body indices double as slots in clothingWeights, sized by BODY_TYPE_COUNT.
         */
        private const val TSHIRT_BODY = 0
        private const val LONG_SHIRT_BODY = 1
        private const val JACKET_BODY = 2
        private const val COAT_BODY = 3
        private const val WINTER_JACKET_BODY = 4
        private const val BODY_TYPE_COUNT = WINTER_JACKET_BODY + 1
        /**
         * Sleeve 0 means bare arms; -1 in sleeveType means not yet chosen.
         */
        private const val SLEEVE_LONG = 1
        private const val SLEEVE_SHORT = 2
        /**
         * Hand item codes drawn by colorChooser; 0 means empty hands.
         */
        private const val DIPLOMAT_ITEM = 1
        private const val PORTFEL_ITEM = 2
        private const val VIOLIN_ITEM = 3
        private const val LEG_BARE = 0
        private const val LEG_SHOE = 1
        private const val LEG_SHOE_ALT = 2
        private const val LEG_TYPE_COUNT = LEG_SHOE_ALT + 1
        /**
         * Display names looked up by attachHeadgear, in the same order as the hat constants.
         */
        private val HAT_NAMES = arrayOf("no", "cup", "cap", "hat", "ushanka", "baseballHat", "cylinder", "panama", "militaryHat", "peakedHat", "summerHat")
        /**
         * Public copies of the hand item codes for code outside this class.
         */
        val diplomatItem = DIPLOMAT_ITEM
        val portfelItem = PORTFEL_ITEM
        val violinItem = VIOLIN_ITEM

    }
}
