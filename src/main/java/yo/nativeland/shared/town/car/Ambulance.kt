/*
 * Ambulance car with a beacon that is switched on from construction, sized in its constructor and
 * given a blue rotating beacon once it is added to the scene. Taps pick a sound from the car
 * state, and removal disposes the beacon before the base class tears the car down.
 */
package yo.nativeland.shared.town.car

import rs.lib.mp.pixi.TextureBitmap
import yo.nativeland.shared.effects.beaconLight.BeaconLightEffect
import yo.nativeland.shared.town.street.StreetLife

class Ambulance(streetLife: StreetLife) : Car(streetLife, "AmbulanceSymbol") {
    init {
        setBaseWidth(81f * 2)
        addHeadLight(67.5f, -27f)
        // At this point beacon is still null, so updateBeaconVisibility returns early; only the
        // flag is stored, and it takes effect when doAdded calls updateBeaconVisibility after
        // creating the beacon.
        setBeaconOn(true)
    }

    override fun onTapped() {
        // State 1 is standing, so a standing ambulance plays the siren and a driving one honks.
        if (getState() == 1) {
            playSound("ambulance_siren")
        } else {
            playSound("ambulance_honk")
        }
    }

    override fun doAdded() {
        super.doAdded()
        val sprites = streetLife.actorsSpriteTree
        // Beam length and position scale with the landscape, e.g. vector scale 2 gives scale 1.7
        // and a beam length of 255.
        val scale = landscapeVectorScale * 0.85f
        val lampBitmap = sprites.getDisplayObject("BeaconLight_Lamp") as TextureBitmap
        val rayBitmap = sprites.getDisplayObject("BeaconLight_Ray") as TextureBitmap
        val beaconLight = BeaconLightEffect(lampBitmap, rayBitmap)
        beacon = beaconLight
        container.addChild(beaconLight)
        beaconLight.name = "beaconLight_mc"
        beaconLight.scaleX = 2f
        beaconLight.scaleY = 2f
        beaconLight.setBeamScale(scale)
        beaconLight.setBeamLength(150 * scale)
        beaconLight.setSpeed(20f)
        beaconLight.x = 15 * scale
        beaconLight.y = -86 * scale
        beaconLight.setColorLight(0x70A6FF)
        updateBeaconVisibility()
    }

    /**
     * The beacon is disposed and cleared before super.doRemoved, so tick and the colour updates in
     * Car see null and skip it afterwards.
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
