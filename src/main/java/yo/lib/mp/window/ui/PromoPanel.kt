/*
 * Holds the texts, callbacks and state flags of a promo panel whose drawing and work the
 * subclasses supply through show() and execute(). begin() marks the panel started, then runs
 * execute(). finish() sets finished before firing onFinish, and cancel() only fires onCancel.
 * resolveLanguage() picks a language from the comma list passed to setLocaleInfo().
 */
package yo.lib.mp.window.ui

import rs.core.App
import rs.core.locale.LocalizedStrings
import rs.core.util.ArrayUtils

abstract class PromoPanel {
    var caption: CharSequence? = null
    var buttonText: CharSequence? = null
    var message: CharSequence? = null
    var summary: CharSequence? = null
    var featureId: String? = null
    var visible = false
    var ready = false
    var startTime = 0L
        protected set
    protected var localeUrl: String? = null
        private set
    private var supportedLocales: String? = null
    var finished = false
        private set
    protected var started = false
        private set
    var onFinish: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null
    var onDismiss: (() -> Unit)? = null
    var buttonLabel: String = "OK"
    var iconText: String = "?"

    fun setLocaleInfo(url: String?, locales: String?) {
        localeUrl = url
        supportedLocales = locales
    }

    protected fun finish() {
        finished = true
        onFinish?.invoke()
    }

    protected fun cancel() {
        onCancel?.invoke()
    }

    /**
     * Returns the current language if it is listed, else "en" if that is listed, else null. It
     * also returns null when no list was set. For example, the list "ru,en" gives "ru" for
     * Ukrainian and "en" for German. Throws if there is no current locale value.
     */
    protected fun resolveLanguage(): String? {
        var languageCode = LocalizedStrings.toLanguageCode(checkNotNull(LocalizedStrings.getCurrentLocaleValue()))
        // Ukrainian falls back to Russian
        if (languageCode == "uk") languageCode = "ru"
        val supportedLocales = supportedLocales
        if (supportedLocales != null) {
            val locales = supportedLocales.split(",".toRegex()).toTypedArray()
            var language: String? = if (ArrayUtils.contains(locales, languageCode)) languageCode else null
            if (language == null && ArrayUtils.contains(locales, "en")) {
                language = "en"
            }
            return language
        }

        return null
    }

    fun begin() {
        started = true
        execute()
    }

    abstract fun show()
    abstract fun execute()
    /**
     * True once more than 2000 ms of uptime have passed since startTime.
     */
    fun isTimedOut() = App.uptimeMillis() - startTime > 2000
}
