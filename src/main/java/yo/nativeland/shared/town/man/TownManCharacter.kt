/*
 * Holds the appearance and pose state of a town man's dragonBones body: colours, seating,
 * newspaper and umbrella. Pose changes go through selectArmature, and onArmatureSet then calls
 * updateUmbrella, so the umbrella, the hand bones and the umbrella's body parts always follow the
 * current armature. The random rolls for rare events, shade colour, weather state and umbrella are
 * stored in fields for subclasses to read. Subclasses can override applyBodyParts and the
 * hand-name methods to change which bones and displays are used.
 */
package yo.nativeland.shared.town.man

import kotlin.random.Random
import rs.core.random.RandomUtils
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.dragonBones.Armature
import rs.lib.mp.dragonBones.ArmatureFactory
import rs.lib.mp.dragonBones.Bone
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.parts.creature.CreatureBody

abstract class TownManCharacter(man: BaseMan, armatureFactory: ArmatureFactory) : CreatureBody(man, armatureFactory) {
    protected val man: BaseMan = man
    private var rareEvent = false
    var poseCount = 0
    var newspaperShown = false
    protected var umbrellaUp = false
    protected var handSide: String? = null

    var hasCoat = false
    protected var seated = false
    var hasVisor: Boolean = false
    var hasGlass: Boolean = false
    private val tintColor = ColorUtil.createColorTransform()
    var shadeColor = -1
    var clothesColor = 0xffffff
    var hairColor = 0xffffff
    var sitStep = -1
    var helmetColor = -1
    var skinColor = 0xffffff
    var shirtColor = 0xffffff
    var trousersColor = 0xffffff
    var plainTint = 0xffffff
    var bagColor = 0xffffff
    var bodyType: String = "plain"
    var umbrellaColor = -1
    var preferredPose = -1
    var newspaperPose = -1
    protected var weatherState = -1

    companion object {
        private val POSES = arrayOf("Profile", "Front", "Back", "SitFront")
        protected var nextPoseId = 0
        private var nextStateId = 0

        /**
         * Both counters start at 0, so POSE_ID_A is 0 and POSE_ID_B is 1. In the same way, STATE_A
         * is 0 and STATE_B is 1.
         */
        val POSE_ID_A = nextPoseId++
        val POSE_ID_B = nextPoseId++
        val stateA: Int get() = STATE_A
        val stateB: Int get() = STATE_B

        private val STATE_A = nextStateId++
        private val STATE_B = nextStateId++
    }

    // Occasionally picks a darker shade, with the chance given by the location
    private fun computeShadeColor(): Int {
        // If there is no current location info, the result is always the plain 0xffffff.
        val info = man.landscapeView.context.locationState.getCurrentInfo()
        if (info != null && Random.nextFloat() < info.darkShadeChance){
            return 0x555555
        }
        return 0xffffff
    }

    private fun updatePlainPart(container: DisplayObjectContainer) {
        val plainVisible = bodyType == "plain"
        // The container must have a child named "plain", or this cast throws.
        val plainPart = container.getChildByNameOrNull("plain") as DisplayObject
        plainPart.isVisible = plainVisible
        if (plainVisible) {
            val ct2 = plainPart.requestColorTransform()
            ColorUtil.setTint(ct2, plainTint)
            plainPart.applyColorTransform()
        }
    }

    private fun showNewspaperPage(page: Int) {
        selectArmature("SitFront")
        // The page number is used as the animation name, so page 2 plays animation "2".
        requireActiveArmature().animation.playAnimation("" + page)
        updateUmbrella()
    }

    fun isSeated(): Boolean = seated

    open fun rollRareEvent() {
        // About a 0.5% chance per roll. The shade colour is then fixed the first time only,
        // because cacheShadeColor keeps any value other than -1.
        rareEvent = Random.nextFloat() < 0.005
        cacheShadeColor()
    }

    protected fun updateWeatherState() {
        val random = Random
        if (random.nextFloat() < 0.2) {
            weatherState = STATE_A
        } else {
            val weather = man.landscapeView.context.weather.sky
            // The chain picks the cloud-based chance: clear 0.3, fair 0.2, partlyCloudy 0.1,
            // anything else 0.05. With clear skies, STATE_B overall has a 0.8*0.3 = 0.24 chance.
            // If neither roll hits, weatherState keeps its old value.
            val f1 = if (weather.clouds.value == "clear") 0.3f else 0.05f
            val f2 = if (weather.clouds.value == "fair") 0.2f else f1
            val f3 = if (weather.clouds.value == "partlyCloudy") 0.1f else f2
            if (random.nextFloat() < f3) {
                weatherState = STATE_B
            } else {
                return
            }
        }
    }

    protected fun updateUmbrellaNeeded() {
        val dynamicParams = man.landscapeView.landscapeContext
        // landscapeContext.scale is compared directly with a random float in [0,1), so it acts as
        // the chance for the umbrella, and only once the context is validated.
        umbrellaUp = dynamicParams.isValidated && Random.nextFloat() < dynamicParams.scale
    }

    fun setNewspaperVisible(visible: Boolean) {
        newspaperShown = visible && newspaperPose != -1
        // The else branch covers the whole elvis, so the order is: newspaperPose when shown, then
        // preferredPose when set, then a random pose up to poseCount.
        val pagePose = if (newspaperShown) newspaperPose else preferredPose.takeIf { it != -1 }
            ?: RandomUtils.randomInt(0, poseCount)
        showNewspaperPage(pagePose)
        val newspaper = requireActiveArmature().findBone("Newspaper")
        newspaper?.setVisible(newspaperShown)
    }

    protected fun cacheShadeColor() {
        // -1 marks "not computed yet", so the shade is rolled once per character.
        if (shadeColor != -1) {
            return
        }
        shadeColor = computeShadeColor()
    }

    fun updateUmbrella() {
        // With no armature yet there is nothing to show or hide. onArmatureSet calls this again once
        // the armature exists.
        if (activeArmature == null) return
        val shouldShowUmbrella = isSeated() && man.tappable
        val armature = requireActiveArmature()
        val sitFront = this.activeArmature != null && armature.name == "SitFront"
        // The hand holding the umbrella is hidden while the umbrella is shown
        val handBone = armature.findBone(activeHandName(armature))
        if (handBone != null) {
            handBone.setVisible(shouldShowUmbrella.not())
        } else if (sitFront) {
            val forearm = armature.getBone("ForearmRight")
            forearm.setVisible(shouldShowUmbrella.not())
            val shoulder = armature.getBone("ShoulderRight")
            shoulder.setVisible(shouldShowUmbrella.not())
        }
        // Armatures without a HandUmbrella bone skip the rest, so they get no umbrella parts at
        // all.
        var umbrellaHolder = armature.findBone("HandUmbrella") ?: return
        umbrellaHolder.setVisible(shouldShowUmbrella)
        val umbrellaBone = armature.findBone("Umbrella")
        if (umbrellaBone != null) {
            umbrellaBone.setVisible(shouldShowUmbrella)
            // When an Umbrella bone exists, the parts are built on it instead of on HandUmbrella.
            umbrellaHolder = umbrellaBone
        }
        val umbrella = umbrellaHolder.findFbSprite("umbrella")
        val umbrellaContainer = if (umbrella != null) {
            (umbrellaHolder.slotDisplay as DisplayObjectContainer).getChildByNameOrNull("umbrella") as DisplayObjectContainer?
                ?: umbrellaHolder.createSlotDisplay("umbrella") as DisplayObjectContainer
        } else null
        val umbrellaPart: DisplayObject? = if (umbrellaContainer != null) umbrellaContainer.getChildByNameOrNull("body") else null
        // The parts are built only if no "body" exists in either the umbrella container or the
        // holder's slot display, so later calls do not add duplicates.
        if (umbrellaPart == null) {
            val bodyPart: DisplayObject? = (umbrellaHolder.slotDisplay as DisplayObjectContainer).getChildByNameOrNull("body")
            if (bodyPart == null) {
                applyBodyParts(umbrellaHolder, umbrellaContainer)
                return
            }
        }
    }

    fun sitDown() {
        sitStep = 0
        seated = true
    }

    override fun createArmature(name: String): Armature {
        val armature = this.armatureFactory.getArmature(name)
        handSide = sideName(armature)
        // Any armature except Front, Back and SitFront is mirrored. Profile, for example, gets its
        // scaleX negated.
        if (name != "Front" && name != "Back" && name != "SitFront") {
            val display = armature.display
            display.scaleX = display.scaleX * -1f
        }
        return armature
    }

    override fun onArmatureSet() {
        if (activeArmature == null) {
            throw RuntimeException("Armature is null")
        }
        // A new armature starts without umbrella state, so the bone visibility and parts are
        // applied again here.
        updateUmbrella()
    }

    protected fun applyHelmet(head: Bone) {
        val display = head.createSlotDisplay("helmet") as DisplayObjectContainer
        // The helmet is tinted with helmetColor. Visor and glass are added into the same helmet
        // display only when their flags are set.
        head.attachDisplay(display, "color", helmetColor)
        if (hasVisor) {
            head.createDisplayIn(display, "visor")
        }
        if (hasGlass) {
            head.createDisplayIn(display, "glass")
        }
    }
    protected open fun applyBodyParts(bone: Bone, container: DisplayObjectContainer?) {
        val bodyParts2 = bone.createDisplayIn(container, "body") as DisplayObjectContainer
        bone.createDisplayIn(container, "handle")
        // Only the body container gets the plain-part visibility and tint; the handle does not.
        updatePlainPart(bodyParts2)
    }

    /**
     * Front gives "HandRight"; every other armature gives "HandLeft".
     */
    protected open fun handName(arm: Armature): String = "Hand" + sideName(arm)

    protected fun sideName(arm: Armature): String {
        return if (arm.name == "Front") "Right" else "Left"
    }

    protected open fun activeHandName(arm: Armature): String {
        if (arm.name == "Profile") {
            return handName(arm)
        }
        // For poses other than Profile, the hand is opposite to the active armature's side: Front
        // gives "HandLeft" and Back gives "HandRight". Profile uses handName and so gives
        // "HandLeft".
        return "Hand" + (if (sideName(requireActiveArmature()) == "Left") "Right" else "Left")
    }
}
