/*
 * Reads a landscape's info from a zip archive at a URI by scanning its entries for landscape.ywlj
 * and parsing that entry as the manifest JSON.
 */
package yo.landcape.ui.mp.util

import android.net.Uri
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import rs.core.severe
import rs.lib.android.util.StreamUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.util.stream.InputStreamHelper

class LandscapeInfoReader {

    /**
     * The first landscape.ywlj entry wins; returns null when there is no such entry or when
     * opening or parsing throws, since errors are logged and printed but never rethrown.
     */
    fun readInfo(streamHelper: InputStreamHelper, uri: Uri): LandscapeInfo? {
        var info: LandscapeInfo? = null
        try {
            val stream = ZipInputStream(streamHelper.openInputStream2(uri))
            try {
                var zipEntry: ZipEntry? = null
                while (stream.nextEntry.also { zipEntry = it } != null) {
                    if (zipEntry!!.name == "landscape.ywlj") {
                        // The zip stream is positioned at this entry's data, so the manifest is
                        // parsed straight from it.
                        val manifest: LandscapeManifest = LandscapeManifestIo.loadJson(stream)
                        info = LandscapeInfo(uri.toString())
                        info.setManifest(manifest)
                        break
                    }
                }
            }
            catch (e: Exception) {
                severe(e)
                e.printStackTrace()
            }
            finally {
                StreamUtils.closeQuietly(stream)
            }
        }
        catch (e: Exception) {
            severe(e)
            e.printStackTrace()
        }
        return info
    }
}
