/*
 * Composite task that picks the app locale at startup and loads its strings. It falls back to
 * English when the device language is not in LocalizedStrings' supported list. It always queues
 * the English loader, queues a second loader for any other language, and on finish installs the
 * chosen locale as both the default and the current locale.
 */
package rs.core.locale

import rs.core.CoreConfig
import rs.core.info
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent

class LocaleInitTask : CompositeTask() {

    private lateinit var localeId: String
    private lateinit var language: String

    override fun doInit() {
        localeId = LocaleManager.getCurrentLocale()
        language = LocalizedStrings.toLanguageCode(localeId)
        val supportedLocales = LocalizedStrings.getSupportedLocales()
        // The supported list starts empty, so English is also chosen when setSupportedLocales was
        // never called.
        if (supportedLocales.indexOf(language) == -1) {
            localeId = "en"
            language = "en"
        }
        add(LocaleJsonLoader("en"))
        if(!CoreConfig.quietLogging) {
            info("locale lang=$language")
        }
        if (language != "en") {
            add(LocaleJsonLoader(null))
        }
    }

    override fun doAfterFinish() {
        LocalizedStrings.initTask = null
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        LocalizedStrings.setDefaultLocale(localeId)
        LocalizedStrings.setCurrentLocale(localeId)
    }

}
