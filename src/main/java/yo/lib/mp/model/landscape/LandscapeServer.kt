/*
 * Builds every server URL and cache path from the build's domain. Ids come either as full
 * landscape URLs or as short ids, and parseShortId reduces both to the short id, so every resolve
 * method takes either form. The params given to setDefaultParams are appended to every file URL,
 * thumbnails and download tasks included. Remote files download into one folder per short id under
 * the cache root.
 */
package yo.lib.mp.model.landscape

import rs.core.file.DirectoryPath
import rs.core.file.FileDownloadClientTask
import rs.core.file.FilePaths
import yo.core.AppBuild
import yo.lib.mp.model.appdata.AppdataServer

/**
 * The landscape server, "http://landscape.<domain>". A landscape there is known by its URL,
 * "<server>/l/<shortId>", and its files lie under that URL.
 */
object LandscapeServer {
    /**
     * The pattern accepts http or https and any host that starts with "landscape.", followed by
     * "/l/". The ^ anchors it at the start even though containsMatchIn is used.
     */
    private val LANDSCAPE_URL = Regex("^https?://landscape\\.[^/]+/l/")

    private var defaultParams: Map<String, String> = emptyMap()

    @JvmStatic
    val cachePath: String
        @JvmName("cachePathProperty") get() = FilePaths.getRootDirectory() + "/landscape_cache"

    @JvmStatic
    fun getCachePath(): String = cachePath

    @JvmStatic
    fun setDefaultParams(params: Map<String, String>) {
        defaultParams = params
    }

    @JvmStatic
    fun getServerUrl(): String = "http://landscape." + AppBuild.getDomain()

    @JvmStatic
    fun getLandscapeBaseUrl(): String = getServerUrl() + "/l"

    @JvmStatic
    fun isLandscapeUrl(url: String): Boolean = LANDSCAPE_URL.containsMatchIn(url)

    @JvmStatic
    fun isLandscapeCommentoUrl(url: String): Boolean = isLandscapeUrl(url) && url.contains("#commento")

    /**
     * The short id of a landscape URL ("<server>/l/634#..." gives "634"); other ids unchanged.
     */
    @JvmStatic
    fun parseShortId(landscapeId: String): String {
        if (!isLandscapeUrl(landscapeId)) return landscapeId
        return landscapeId.substringAfter("/l/").substringBefore('#').substringBefore('/')
    }

    @JvmStatic
    fun getShortId(landscapeId: String): String = parseShortId(landscapeId)

    @JvmStatic
    fun resolvePhotoLandscapeId(shortId: String): String = getLandscapeBaseUrl() + "/" + parseShortId(shortId)

    @JvmStatic
    fun resolvePhotoFileUrl(shortId: String, fileName: String): String {
        var url = resolvePhotoLandscapeId(shortId) + "/" + fileName
        // Example: params a=1 and b=2 give ".../l/634/thumbnail.jpg?a=1&b=2". Keys and values are
        // joined exactly as they are.
        if (defaultParams.isNotEmpty()) url += "?" + defaultParams.entries.joinToString("&") { it.key + "=" + it.value }
        return url
    }

    @JvmStatic
    fun resolvePhotoThumbnailUrl(shortId: String): String = resolvePhotoFileUrl(shortId, "thumbnail.jpg")

    @JvmStatic
    fun getLandscapeDirForRemoteLandscape(landscapeId: String): DirectoryPath = DirectoryPath(cachePath + "/" + parseShortId(landscapeId))

    @JvmStatic
    @JvmOverloads
    fun createFileDownloadTask(landscapeId: String, fileName: String, label: String? = null): FileDownloadClientTask {
        // The folder also goes through parseShortId, so a URL id and its short id share one cache
        // folder.
        val task = FileDownloadClientTask(resolvePhotoFileUrl(parseShortId(landscapeId), fileName), getLandscapeDirForRemoteLandscape(landscapeId))
        if (label != null) task.name = label
        return task
    }

    @JvmStatic
    fun createNativeLandscapeCoverDownloadUri(shortId: String?): String = AppdataServer.getServerUrl("landscape/" + shortId + "/cover.jpg")
}
