package yo.lib.mp.model.appdata

import yo.core.AppBuild

/**
 * The server of the app's downloadable data (landscape packages, water textures, sounds),
 * "http://appdata.<domain>".
 */
object AppdataServer {
    @JvmStatic
    fun getServerUrl(): String = "http://appdata." + AppBuild.getDomain()

    @JvmStatic
    fun getServerUrl(path: String): String = getServerUrl() + "/" + path
}
