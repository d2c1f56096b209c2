package yo.lib.mp.model.appdata

import yo.core.AppBuild

/**
 * The server of the app's downloadable data (landscape packages, water textures, sounds),
 * "http://appdata.<domain>".
 */
object AppdataServer {
    @JvmStatic
    fun getServerUrl(): String = "http://appdata." + AppBuild.getDomain()

    /**
     * The url of path on the server; the server's own url when path is null.
     */
    @JvmStatic
    fun getServerUrl(path: String?): String = if (path == null) getServerUrl() else getServerUrl() + "/" + path
}
