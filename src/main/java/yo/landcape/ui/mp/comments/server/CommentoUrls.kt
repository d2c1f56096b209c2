/*
 * Builds the URL strings for the comment server's REST API, its two login callback endpoints and
 * the landscape site, all from ServerConfig.baseUrl and AppBuild.getDomain(). Every endpoint
 * getter appends a fixed path to apiBaseUrl(). headers() reuses landscapeUrl() as the Origin
 * value, so the API host and the Origin host always share the same base and domain.
 */
package yo.landcape.ui.mp.comments.server

import yo.core.AppBuild
import yo.core.server.ServerConfig

object CommentoUrls {
    private val contentTypeJson: String = "application/json"
    private val originHeader: String = "Origin"

    private fun apiBaseUrl(): String {
        return ServerConfig.baseUrl + "commento." + AppBuild.getDomain() + "/api/"
    }

    private fun oauthCallbackUrl(): String {
        return apiBaseUrl() + "oauth/exampleapp/callback"
    }

    private fun huaweiCallbackUrl(): String {
        return apiBaseUrl() + "oauth/exampleapp/huawei_callback"
    }

    fun headers(): Map<String, String> {
        val headers: MutableMap<String, String> = LinkedHashMap<String, String>()
        // LinkedHashMap keeps insertion order; the map's only entry is Origin, set to the
        // landscape host.
        headers[originHeader] = landscapeUrl()
        return headers
    }

    fun buildGoogleLoginUrl(commenterToken: String, googleAccessToken: String): String {
        return oauthCallbackUrl() + "?commenterToken=" + commenterToken + "&googleAccessToken=" + googleAccessToken
    }

    fun buildHuaweiLoginUrl(commenterToken: String, huaweiIdToken: String): String {
        return huaweiCallbackUrl() + "?commenterToken=" + commenterToken + "&idToken=" + huaweiIdToken
    }

    fun shortLandscapeLink(shortLandscapeId: String): String {
        // Returns a relative path with no host, so "abc" gives "/l/abc".
        return "/l/$shortLandscapeId"
    }

    fun banCommenterUrl(): String {
        return apiBaseUrl() + "commenter/ban"
    }

    fun bannedCommentersUrl(): String {
        return apiBaseUrl() + "commenter/banned"
    }

    fun newCommenterTokenUrl(): String {
        return apiBaseUrl() + "commenter/token/new"
    }

    fun landscapeUrl(): String {
        return ServerConfig.baseUrl + "landscape." + AppBuild.getDomain()
    }

    fun rootCommentListUrl(): String {
        return apiBaseUrl() + "comment/rootlist"
    }

    fun selfUrl(): String {
        return apiBaseUrl() + "commenter/self"
    }

    fun unbanCommenterUrl(): String {
        return apiBaseUrl() + "commenter/unban"
    }

    fun updateNameUrl(): String {
        return apiBaseUrl() + "commenter/update-name"
    }
}
