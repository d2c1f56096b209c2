/*
 * Assembles one street line out of eight child parts at distance 245. Each child is created, added
 * and enabled in a fixed order. The four FirstLineArea variants take the street life and have the
 * shared street assigned before they are added. The other four take no arguments.
 */
package yo.nativeland.americana.firstLine

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.americana.street.AmericanaStreetLife
import yo.nativeland.shared.town.street.RandomStreet

class FirstLineLayer(streetLife: AmericanaStreetLife, street: RandomStreet) : LandscapePart() {

	lateinit var carsLayer: FirstLineArea
	lateinit var snowLayer: FirstLineHouseFour
	lateinit var peopleLayer: FirstLineArea3

	lateinit var groundLayer: FirstLineCafe
	lateinit var skyLayer: FirstLineShop
	lateinit var birdsLayer: FirstLineArea2
	lateinit var treesLayer: FirstLineHouseLot

	lateinit var housesLayer: FirstLineArea0

	init {
		// This distance of 245 matches the garlands and ground part used by the houses in this
		// package.
		setDistance(245f)

		// The field names do not describe their contents; this one holds FirstLineArea0. The
		// street is set before add, so it is already in place when the child joins this part.
		this.housesLayer = FirstLineArea0(streetLife)
		housesLayer.street = street
		this.add(this.housesLayer)
		this.housesLayer.setEnabled(true)

		this.treesLayer = FirstLineHouseLot()
		this.add(this.treesLayer)
		this.treesLayer.setEnabled(true)

		this.birdsLayer = FirstLineArea2(streetLife)
		this.birdsLayer.street = street
		this.add(this.birdsLayer)
		this.birdsLayer.setEnabled(true)

		this.skyLayer = FirstLineShop()
		this.add(this.skyLayer)
		this.skyLayer.setEnabled(true)

		this.groundLayer = FirstLineCafe()
		this.add(this.groundLayer)
		this.groundLayer.setEnabled(true)

		this.peopleLayer = FirstLineArea3(streetLife)
		this.peopleLayer.street = street
		this.add(this.peopleLayer)
		this.peopleLayer.setEnabled(true)

		this.snowLayer = FirstLineHouseFour()
		this.add(this.snowLayer)
		this.snowLayer.setEnabled(true)

		this.carsLayer = FirstLineArea(streetLife)
		this.carsLayer.street = street
		this.add(this.carsLayer)
		this.carsLayer.setEnabled(true)

	}

	companion object

}
