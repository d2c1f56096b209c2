/*
 * Registers a factory for each built-in landscape under a string id on the context's
 * landscapePart, and installs a context listener that builds photo landscapes from strings.
 * Nothing is built at registration time. Each lambda calls a private create function that returns
 * a new instance whenever the builder is invoked, so registerParts must run before any of these
 * ids are requested.
 */
package yo.nativeland.shared

import yo.lib.gl.landscape.oriental.OrientalLandscape
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.nativeland.sky.SkyLandscape
import yo.lib.mp.gl.landscape.photo.PhotoLandscape
import yo.nativeland.airport.AirportLandscape
import yo.nativeland.americana.AmericanaLandscape
import yo.nativeland.classic.ClassicLandscape
import yo.nativeland.ocean.OceanLandscape
import yo.nativeland.seaside.SeasideLandscape
import yo.nativeland.station.StationLandscape
import yo.nativeland.town.NativeLandTown
import yo.nativeland.valley.ValleyLandscape
import yo.nativeland.village.VillageLandscape

object NativeLandRegistry {
    /**
     * Registers eleven builders. Ids and classes are paired only by the lambdas below, so adding a
     * landscape takes both a registerBuilder line and a create function.
     */
    fun registerParts(context: LandscapeContext) {
        val landscapePart = context.landscapePart
        // This id builds ClassicLandscape, while VillageLandscape is reached through the next id.
        landscapePart.registerBuilder("com.yowindow.village") { -> createClassicPart() }
        landscapePart.registerBuilder("com.yowindow.village2") { -> createVillage2Part() }
        landscapePart.registerBuilder("com.yowindow.sky") { -> createSkyPart() }
        landscapePart.registerBuilder("com.yowindow.town") { -> createTownPart() }
        landscapePart.registerBuilder("com.yowindow.seaside") { -> createSeasidePart() }
        landscapePart.registerBuilder("com.yowindow.airport") { -> createAirportPart() }
        landscapePart.registerBuilder("com.yowindow.oriental") { -> createOrientalPart() }
        landscapePart.registerBuilder("com.yowindow.valley") { -> createValleyPart() }
        landscapePart.registerBuilder("com.yowindow.americana") { -> createAmericanaPart() }
        landscapePart.registerBuilder("com.yowindow.station") { -> createStationPart() }
        landscapePart.registerBuilder("com.yowindow.ocean") { -> createOceanPart() }
        // Assigning listener replaces whatever listener the context held. The argument is cast
        // with as, so anything other than a String throws ClassCastException before a
        // PhotoLandscape is created.
        context.listener = { given ->
            createPhotoImage(given as String)
        }
    }

    /**
     * No caching is done: every call yields a fresh object, so two requests for one id get
     * separate instances.
     */
    private fun createClassicPart(): Landscape = ClassicLandscape()

    private fun createVillage2Part(): Landscape = VillageLandscape()

    private fun createOceanPart(): Landscape = OceanLandscape()

    private fun createPhotoImage(url: String): PhotoLandscape = PhotoLandscape(url)

    private fun createSkyPart(): Landscape = SkyLandscape()

    private fun createTownPart(): Landscape = NativeLandTown()

    private fun createSeasidePart(): Landscape = SeasideLandscape()

    private fun createAirportPart(): Landscape = AirportLandscape()

    private fun createOrientalPart(): Landscape = OrientalLandscape()

    private fun createValleyPart(): Landscape = ValleyLandscape()

    private fun createAmericanaPart(): Landscape = AmericanaLandscape()

    private fun createStationPart(): Landscape = StationLandscape()
}
