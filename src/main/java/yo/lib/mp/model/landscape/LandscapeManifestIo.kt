package yo.lib.mp.model.landscape

import java.io.InputStream

object LandscapeManifestIo {
    /**
     * Reads a landscape.ywlj from the stream, which stays open (a zip stream goes on to its next
     * entry).
     */
    @JvmStatic
    fun loadJson(stream: InputStream): LandscapeManifest = LandscapeManifest.parse(stream.readBytes().decodeToString())
}
