/*
 * Holds process-wide server settings and builds server URLs from them. Domains are handled as ids:
 * getDomainId takes the user-set id first, then the last connected one, then a locale-based
 * default. resolveDomain maps "#default" and "#russian" to host names, using fixed fallbacks when
 * no domain was configured. init must run before serverName or clientId is read, because both are
 * lateinit and throw until they are set.
 */
package yo.core.server

import rs.core.collection.OrderedMap
import rs.core.locale.LocalizedStrings
import yo.core.AppBuild
import yo.core.options.PrefsStore

object ServerConfig {
    @JvmStatic
    lateinit var serverName: String

    lateinit var clientId: String

    lateinit var locationServerName: String

    @JvmField
    var version = 0

    /**
     * Domain id tried first by the domain check, switched to the next domain when the check fails.
     */
    var overrideDomain: String? = null

    private var defaultDomain: String? = null

    private var russianDomain: String? = null

    var baseUrl = "http://"

    var protocolPrefix: String = "http://"

    @JvmField
    val requestParams = OrderedMap()

    /**
     * The order matters: the domain check moves to the next entry and wraps back to the first.
     */
    val domains = arrayOf("#default", "#russian")

    /**
     * When true, getDomainId prefers the last successfully connected domain over the locale
     * default.
     */
    private var preferClientDomain = true

    var isPrimaryEnabled: Boolean = true

    /**
     * Use the russian domain when the device locale is russian.
     */
    var checkLocale: Boolean = true

    @JvmStatic
    val defaultServerUrl: String
        get() = "http://" + locationServerName + "." + AppBuild.getServerDomain()

    /**
     * Reads clientId, so it throws if init has not run.
     */
    val clientIdParam: String
        get() = "&cid=" + clientId

    /**
     * Initializes the server name and the client id.
     */
    @JvmStatic
    fun init(yoServerName: String, clientId: String) {
        serverName = yoServerName
        this.clientId = clientId
    }

    fun setPrimaryEnabledValue(value: Boolean) {
        isPrimaryEnabled = value
    }

    fun setPreferClientDomain(value: Boolean) {
        preferClientDomain = value
    }

    fun setDefaultDomain(domain: String?) {
        defaultDomain = domain
    }

    fun setRussianDomain(domain: String?) {
        russianDomain = domain
    }

    /**
     * The user-set domain comes first; the last connected domain is used only when
     * preferClientDomain is on, and defaultDomainId is the last resort.
     */
    fun getDomainId(): String {
        val userRootDomain = PrefsStore.getUserRootDomain()
        if (userRootDomain != null) return userRootDomain
        if (preferClientDomain) {
            // Try the last successful domain from previous sessions.
            // If there was no such domain, let's use the default one.
            val lastDomain = PrefsStore.lastConnectedRootDomainId
            if (lastDomain != null) return lastDomain
        }
        return defaultDomainId()
    }

    fun defaultDomainId(): String {
        // "#russian" is chosen when the build is Russian, the app language is Russian, or
        // checkLocale is on and the device locale is Russian.
        if (!AppBuild.isRussianBuild() && !LocalizedStrings.isRussian() && (!checkLocale || !LocalizedStrings.hasRussianDeviceLocale())) {
            return "#default"
        }
        return "#russian"
    }

    fun resolveDomain(domainId: String): String {
        var domainId = domainId
        if (domainId == "#default") return defaultDomain ?: "weatherapp.example"
        // Any other id is taken as a host name and returned unchanged.
        if (domainId == "#russian") domainId = russianDomain ?: "weatherapp-ru.example"
        return domainId
    }

    fun buildServerPath(domain: String?): String {
        return buildServerUrl(domain) + "/cgi-bin/wimo/server/index.pl"
    }

    /**
     * @param domain server domain, the app's server domain when null.
     */
    @JvmStatic
    fun buildServerUrl(domain: String? = null): String {
        return "http://" + serverName + "." + (domain ?: AppBuild.getServerDomain())
    }

    fun buildWorldRequestUrl(domain: String?): StringBuilder {
        val sb =
            StringBuilder()
        sb.append(buildServerPath(domain))
        sb.append("?")
        sb.append("request=world")
        if (version != 0) {
            sb.append("&version=").append(version)
        }
        // Keys come in the OrderedMap's order; a null value adds the bare key with no "=", e.g.
        // "&flag".
        for (key in requestParams.keys) {
            val value = requestParams.get(key)
            if (value != null) {
                sb.append("&").append(key)
                sb.append("=").append(value)
            } else {
                sb.append("&").append(key)
            }
        }
        // From version 2 on, the language code is appended; this throws if there is no current
        // locale.
        if (version >= 2) {
            val language = checkNotNull(LocalizedStrings.currentLocaleValue)
            sb.append("&lang=").append(LocalizedStrings.toLanguageCode(language))
        }
        return sb
    }

    fun isAppServerUrl(url: String?): Boolean {
        // Matches the app host as a prefix only, over http or https.
        return (url?.startsWith("http://app.weatherapp.example") == true
                || url?.startsWith("https://app.weatherapp.example") == true)
    }
}
