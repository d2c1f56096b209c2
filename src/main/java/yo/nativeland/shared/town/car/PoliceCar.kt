/*
 * Small car that is either a normal car with a random body colour or, in police mode, a dark-blue
 * police car with a logo, stripe, flasher and beacon. setPoliceMode only stores the flag, so it
 * must be called before onInit for the colour and the beacon to follow it. Direction changes flip
 * the logo, the colour update shows or hides the police parts by mode, and removal disposes the
 * beacon.
 */
package yo.nativeland.shared.town.car

import rs.core.random.RandomUtils
import rs.lib.mp.pixi.TextureBitmap
import yo.nativeland.shared.effects.beaconLight.BeaconLightEffect
import yo.nativeland.shared.sound.HonkSounds
import yo.nativeland.shared.town.street.StreetLife

class PoliceCar(streetLife: StreetLife) : Car(streetLife, "Fiat500Symbol") {
    private var policeMode = false

    init {
        setBaseWidth(65f * 2)
        addHeadLight(63.0f, -25f)
    }

    /**
     * The logo is only updated when the direction actually changes and police mode is on.
     */
    override var direction: Int
        get() = super.direction
        set(value) {
            if (direction != value) {
                super.direction = value
                if (policeMode) {
                    updatePoliceLogo()
                }
            }
        }

    /**
     * Only stores the flag; visibility changes on the next colour update, while the body colour
     * and beacon are decided once in onInit.
     */
    fun setPoliceMode(value: Boolean) {
        policeMode = value
    }

    override fun onTapped() {
        if (!policeMode) {
            super.onTapped()
            return
        }
        if (getState() == 1) {
            playSound("police_radio-01")
            return
        }
        playSound("police_siren")
    }

    /**
     * Uses getChildByName rather than the nullable lookup, so the symbol must contain a policeLogo
     * child. The logo faces right for direction 2 and is mirrored otherwise, keeping the text
     * readable.
     */
    private fun updatePoliceLogo() {
        val logo = container.getChildByName("policeLogo")
        logo.isVisible = policeMode
        if (!policeMode) return

        val scaleX = if (direction == 2) 1f else -1f
        logo.scaleX = scaleX
    }

    override fun onInit() {
        // A colour set before onInit is kept; only -1 gets a new one.
        if (colorLayer1Index == -1) {
            colorLayer1Index = if (policeMode) {
                // police body color
                0x294A82
            } else {
                RandomUtils.randomElement(CarColors.instance.extendedBodyColors)
            }
        }

        // Any honk sound can serve as the fallback for this car.
        fallbackSymbols = HonkSounds.instance.honkNames
        updatePoliceLogo()
        val sprites = streetLife.actorsSpriteTree
        val scale = landscapeVectorScale * 0.85f
        // Only police cars get a beacon here; normal cars keep beacon null, so every beacon path
        // in Car skips them.
        if (policeMode) {
            val lampBitmap = sprites.getDisplayObject("BeaconLight_Lamp") as TextureBitmap
            val rayBitmap = sprites.getDisplayObject("BeaconLight_Ray") as TextureBitmap
            val beaconLight = BeaconLightEffect(lampBitmap, rayBitmap)
            beacon = beaconLight
            container.addChild(beaconLight)
            beaconLight.name = "beaconLight_mc"
            beaconLight.setBeamScale(scale)
            beaconLight.setBeamLength(150 * scale)
            beaconLight.setSpeed(20f)
            beaconLight.x = -5 * scale
            beaconLight.y = -65 * scale
        }
    }

    /**
     * Runs after Car's version, so the police mode decides flasher visibility and replaces the
     * tint Car gave the flasher itself. The stripe and logo get the base tint and are shown only
     * in police mode.
     */
    override fun updateColorTransform() {
        super.updateColorTransform()

        val policeEnabled = policeMode
        val flasher = container.getChildByNameOrNull("flasher")
        if (flasher != null) {
            flasher.isVisible = policeEnabled
            flasher.setColorTransform(baseColorTransform)
        }

        val stripe = container.getChildByNameOrNull("policeStripe")
        if (stripe != null) {
            stripe.isVisible = policeEnabled
            stripe.setColorTransform(baseColorTransform)
        }

        val logo = container.getChildByNameOrNull("policeLogo")
        if (logo != null) {
            logo.isVisible = policeEnabled
            logo.setColorTransform(baseColorTransform)
        }
    }

    /**
     * Disposed and cleared before super.doRemoved, so later ticks and colour updates skip the
     * beacon.
     */
    override fun doRemoved() {
        val b = beacon
        if (b != null && !b.isDisposed) {
            b.dispose()
            beacon = null
        }
        super.doRemoved()
    }
}
