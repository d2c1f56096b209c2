/*
 * Draws a sedan that is either plain or, when police is set, a police car with logo, stripe,
 * flasher and beacon light. police must be set before onInit, because onInit picks colors and
 * creates the beacon from it. Later changes only reach visibility through updateColorTransform and
 * the logo flip. The car owns its beacon and disposes of it in doRemoved.
 */
package yo.nativeland.shared.town.car

import rs.core.random.RandomUtils
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.SpriteTree
import yo.nativeland.shared.effects.beaconLight.BeaconLightEffect
import yo.nativeland.shared.sound.HonkSounds
import yo.nativeland.shared.town.street.StreetLife

class FordCrownCar(streetLife: StreetLife) : Car(streetLife, "FordCrownSymbol") {
    companion object {
        private val bodyColors = intArrayOf(
            0x303030,
            0x888888,
            0xEEEEEE,
            0x552726,
            0x21324E,
            0xB29987
        )
    }

    /**
     * Indicates if this car is police car.
     */
    var police = false


    init {
        setBaseWidth(194f)
        addHeadLight(90f, -26f)
    }

    private fun updatePoliceLogo() {
        val logo = container.getChildByName("policeLogo")
        logo.isVisible = police
        if (!police) return
        // Direction 2 shows the logo unmirrored, and any other direction mirrors it horizontally.
        logo.scaleX = if (direction == 2) 1.0f else -1.0f
    }

    override fun doRemoved() {
        // The beacon is disposed and the field cleared before base removal, so
        // updateColorTransform's null check skips it from then on.
        if (beacon != null) {
            beacon!!.dispose()
            beacon = null
        }
        super.doRemoved()
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            // Only a real change flips the logo, so assigning the same direction again does
            // nothing.
            if (this.direction != value) {
                super.direction = value
                if (police) updatePoliceLogo()
            }
        }

    override fun onInit() {
        val spriteTree: SpriteTree = streetLife.actorsSpriteTree
        val scale = landscapeVectorScale * 0.85f
        if (police) {
            colorLayer1Index = 0xffffff
            // Direction 1 takes one flash color and every other direction the other.
            // updateColorTransform repeats this choice with paler values while the car is
            // inactive.
            flashColorIndex = if (direction == 1) 0x70A6FF else 0xFF4E4A
        } else {
            colorLayer1Index = RandomUtils.randomElement(bodyColors)
        }
        fallbackSymbols = HonkSounds.instance.honkNames
        updatePoliceLogo()
        if (police) {
            val beaconLight =
                BeaconLightEffect(
                    spriteTree.findDisplayObject("BeaconLight_Lamp") as TextureBitmap,
                    spriteTree.findDisplayObject("BeaconLight_Ray") as TextureBitmap
                )
            beacon = beaconLight
            container.addChild(beaconLight)
            beaconLight.name = "beaconLight_mc"
            beaconLight.scaleX = 2f
            beaconLight.scaleY = 2f
            // Beam, speed and offset scale with landscapeVectorScale times 0.85. For example, a
            // landscapeVectorScale of 2 gives scale 1.7, beam 255, speed 34 and position (-15.3,
            // -100.3).
            beaconLight.setBeamLength(150 * scale)
            beaconLight.setSpeed(20 * scale)
            beaconLight.x = -9 * scale
            beaconLight.y = -59 * scale
        }
    }

    override fun onTapped() {
        if (!police) {
            super.onTapped()
            return
        }
        // Police cars never use the base tap behavior: state 1 plays the radio clip and any other
        // state plays the siren.
        if (getState() == 1) {
            playSound("police_radio-01")
        } else playSound("police_siren")
    }

    override fun updateColorTransform() {
        // The flasher child must exist, while the stripe and logo are looked up with null-tolerant
        // calls and skipped when absent.
        container.getChildByName("flasher").isVisible = police
        super.updateColorTransform()
        var color: Int
        if (this.active) {
            color = if (direction == 1) 0x70A6FF else 0xFF4E4A
        } else color = if (direction == 1) 0xA8D0FD else 0xFDAAA8
        if (beacon != null) beacon!!.setColorLight(color)
        val policeStripe = container.getChildByNameOrNull("policeStripe")
        if (policeStripe != null) {
            policeStripe.isVisible = police
            policeStripe.setColorTransform(baseColorTransform)
        }
        val policeLogo = container.getChildByNameOrNull("policeLogo")
        if (policeLogo != null) {
            policeLogo.isVisible = police
            policeLogo.setColorTransform(baseColorTransform)
        }
        updateBeaconColor()
    }
}
