/*
 * Downloads one file of a landscape from the appdata server, deriving both the local
 * "appdata/landscape/..." path and the remote url from the landscape's short id.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.file.FileDownloadTask
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

open class LandscapeDownloadTask(
    val landscape: Landscape,
    fileName: String,
    remoteFileType: Int,
) : FileDownloadTask(fileName, remoteFileType, "appdata/" + getLandscapePath(landscape.info.id)) {

    override fun resolveUrl(basePath: String): String {
        return AppdataServer.getServerUrl(basePath) + "/" + getLandscapePath(landscape.info.id)
    }

    override fun doStart() {
        super.doStart()
        // Once started, the task adds itself to its landscape through the landscape's thread
        // controller rather than on the caller's thread.
        landscape.threadController.post { landscape.addTask(this) }
    }

    companion object {
        private fun getLandscapePath(landscapeId: String): String {
            return "landscape/" + NativeLandscapeIds.findShortId(landscapeId)
        }
    }
}
