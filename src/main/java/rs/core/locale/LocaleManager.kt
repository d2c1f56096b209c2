/*
 * Reads the device locale settings and creates resource-loading tasks, leaving translation to
 * LocalizedStrings. The provider passed to setProvider is handed to every task created after that
 * call.
 */
package rs.core.locale

import rs.core.Platform
import rs.core.file.TextFileTask

object LocaleManager {

    @JvmStatic
    fun translate(key: String): String = LocalizedStrings.translate(key)

    fun getTranslation(key: String): String = LocalizedStrings.translate(key)

    fun getCurrentLocale(): String {
        val locale = java.util.Locale.getDefault()
        val lang = locale.language
        val country = locale.country
        // A JVM default locale of zh/TW gives "zh-TW", which normalizes to "cht".
        return LocalizedStrings.buildLocaleTag(lang, country)
    }

    fun getSystemLocales(): Array<String> {
        val list = ArrayList<String>()
        // Before API 24 the configuration has no locale list, so only getCurrentLocale's tag is
        // returned.
        if (android.os.Build.VERSION.SDK_INT < 24) {
            return arrayOf(getCurrentLocale())
        }
        val locales = Platform.AppContext.getContext().resources.configuration.locales
        var i = 0
        val n = locales.size()
        while (i < n) {
            val locale = locales.get(i);
            // Locale.toString uses underscores, as in "en_US", and these entries are not
            // normalized.
            val language = locale.toString()
            list.add(language)
            i++
        }
        return list.toTypedArray()
    }

    fun createLoadTask(locale: String?): TextFileTask {
        return LocaleResourceTask(locale, provider)
    }

    private var provider:LocaleResourceTask.ResourceIdProvider? = null
    fun setProvider(value: LocaleResourceTask.ResourceIdProvider?) {
        provider = value
    }
}
