/*
 * Holds the promo's per-locale city data and applies a chosen entry as the app's locale, unit
 * system and time format. A lazily built list of CityInfo entries maps shot ids to localized place
 * names, and a shared table of default names serves as the fallback. findCity picks an entry from
 * a locale string. setLocale then posts the unit and time-format change to the main thread while a
 * locale JSON loader runs, and only the loader's finish triggers the caller's callback.
 */
package yo.lib.mp.promo

import java.util.Locale
import rs.core.App
import rs.core.locale.LocaleJsonLoader
import rs.core.locale.LocalizedStrings
import rs.core.task.TaskEvent
import rs.core.time.TimeFormat
import rs.core.time.TimeFormats
import rs.core.unit.UnitSystems

object PromoCities {
    class CityInfo {
        companion object {
            /**
             * Fallback names keyed by shot id and shared by all entries; cityName consults this
             * table only when the entry's own names map lacks the key.
             */
            private val defaultNames: Map<String, String> = mapOf(
                "1" to "Oxford",
                "2" to "Oxford",
                "airport" to "New York",
                "seaside" to "Bali",
                "5" to "Tokyo",
                "6" to "Prague",
                "americana" to "Mansfield",
                "8" to "Innsbruck",
                "9" to "New York",
                "10" to "Budapest",
                "11" to "Oxford",
                "12" to "Oxford",
                "13" to "Prague",
                "ocean_sunrise" to "Atlantic Ocean",
                "village_summer" to "Cambridge",
            )
        }

        @JvmField
        var id: String? = null

        @JvmField
        var localeTag: String? = null

        @JvmField
        var units: String? = null

        val names: MutableMap<String, String> = LinkedHashMap()

        val codes: MutableMap<String, String> = LinkedHashMap()

        /**
         * Throws IllegalStateException when neither map has the key. For the ru entry,
         * ocean_sunrise resolves to Atlantic Ocean from the defaults, while classic_summer
         * resolves only because ru defines it itself.
         */
        fun cityName(shotId: String): String = checkNotNull(names[shotId] ?: defaultNames[shotId])
    }

    /**
     * Built on first access by createCities. It holds a single ru entry, so cities[0] in findCity
     * always has an element.
     */
    val cities: ArrayList<CityInfo> by lazy {
        createCities()
    }

    @JvmStatic
    fun setLocale(localeInfo: CityInfo, callback: () -> Unit) {
        // localeTag wins over id; if both are null, checkNotNull throws before anything is posted
        // or loaded.
        val localeId = checkNotNull(localeInfo.localeTag ?: localeInfo.id)
        val units = localeInfo.units ?: "metric"
        // Nothing here orders this posted task against the loader's finish, so the callback is not
        // guaranteed to follow the unit and time-format change.
        App.mainThread.postTask {
            applyUnitsAndTimeFormat(units, localeInfo)
        }
        val task = LocaleJsonLoader(localeId)
        task.onFinishCallbackFun = {
            applyLocale(localeId, callback, it)
        }
        task.start()
    }

    private fun applyUnitsAndTimeFormat(units: String, localeInfo: CityInfo) {
        UnitSystems.setCurrentSystem(units)
        var format = TimeFormat.parse("H:mm:ss")
        // Keyed on id only, not localeTag, so any id other than exactly en_us keeps H:mm:ss. A
        // null parse result makes checkNotNull throw.
        if (localeInfo.id == "en_us") format = TimeFormat.parse("h:mm:ss")
        TimeFormats.setCurrent(checkNotNull(format))
    }

    private fun applyLocale(localeId: String, callback: () -> Unit, event: TaskEvent) {
        // Default and current locale are both set before the callback runs; the finish event is
        // not inspected.
        LocalizedStrings.setDefaultLocale(localeId)
        LocalizedStrings.setCurrentLocale(localeId)
        callback()
    }

    private fun createCities(): ArrayList<CityInfo> {
        val list = ArrayList<CityInfo>()
        val city = CityInfo()
        city.id = "ru"
        city.names["1"] = "Екатеринбург"
        city.names["airport"] = "Нью-Йорк"
        city.names["seaside"] = "Бали"
        city.names["5"] = "Токио"
        city.names["6"] = "Прага"
        city.names["americana"] = "Мансфилд"
        city.names["8"] = "Инсбрук"
        city.names["9"] = "Москва"
        // The only code entry, for shot 9. There is no default table for codes, so other shots
        // have none.
        city.codes["9"] = "2532"
        city.names["10"] = "Будапешт"
        city.names["11"] = "Екатеринбург"
        city.names["12"] = "Екатеринбург"
        city.names["classic_summer"] = "Рязань"
        city.names["village_summer"] = "Подмосковье"
        city.names["village_autumn"] = "Подмосковье"
        city.names["village_new_year"] = "Подмосковье"
        // setLocale passes this to UnitSystems.setCurrentSystem in place of the metric default.
        city.units = "russia"
        list.add(city)
           return list
    }

    /**
     * An exact locale match wins; otherwise the last city whose language matches, else the first city.
     */
    fun findCity(locale: String): CityInfo {
        // Normalizes, for example, en-US to en_us so it can equal an id. For "ru" the value stays
        // ru, and the first loop pass returns the ru entry.
        val code = locale.replace("-", "_").lowercase(Locale.ROOT)
        val languageCode = LocalizedStrings.toLanguageCode(locale)

        var languageMatch: CityInfo? = null
        for (city in cities) {
            if (city.id == code) return city
            if ((city.localeTag ?: city.id) == languageCode) languageMatch = city
        }
        return languageMatch ?: cities[0]
    }
}
