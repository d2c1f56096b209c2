/*
 * Builds the autocomplete URL for location suggestion search from a server URL, a query and the
 * client's settings, appending each optional parameter only when it has a value.
 */
package yo.core.server

import rs.core.net.UrlEncoder
import rs.core.system.DeviceInfo
import rs.core.util.TextUtil
import yo.core.options.PrefsStore

object LocationSearchUrls {
    /**
     * Read once, when the object is first used; an empty version name leaves the build parameter
     * out.
     */
    private val buildId = DeviceInfo.getVersionName()

    @JvmStatic
    fun buildSuggestionUrl(serverUrl: String, query: String, lang: String?, maxResponseCount: Int, citem: String): String {
        val term = UrlEncoder.encode(query)

        // min_term_length is only sent for queries that allow one-character terms
        val minTermLength = if (TextUtil.allowsShortTerm(query)) 1 else -1

        val sb = StringBuilder()

        sb.append(serverUrl)
        sb.append("/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=")
        sb.append(term)
        sb.append("&max_response_count=")
        sb.append(maxResponseCount)
        if (minTermLength != -1) {
            sb.append("&min_term_length=").append(minTermLength)
        }
        if (lang != null) {
            sb.append("&lang=").append(lang)
        }
        if (buildId != "") {
            sb.append("&build=").append(buildId)
        }

        if (citem != "") {
            sb.append("&citem=").append(citem)
        }

        // Parameters follow a fixed order: term, max_response_count, then min_term_length, lang,
        // build and citem when set, then output and format, and cid last.
        sb.append("&output=json&format=2")

        val clientId = PrefsStore.getClientId()
        if (clientId != "") {
            sb.append("&cid=").append(clientId)
        }

        return sb.toString()
    }

}
