/*
 * Holds one translation table per locale id, together with the current and default locales, and
 * turns keys into display text. translate looks in the current locale's table, then in the "en"
 * table, and otherwise returns the key itself; formatString fills {n} placeholders in that result.
 * setCurrentLocale updates the right-to-left flags, invalidates LocaleDateNames and fires
 * localeChangedEvent. The language predicates such as isRussian read the default locale, while the
 * format and label helpers read the current one.
 */
package rs.core.locale

import java.util.LinkedHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.core.event.UnitSignal
import rs.core.severe
import rs.core.task.Task2

object LocalizedStrings {

    var rightToLeft = false
    var rightToLeftLayout = false
    /**
     * Fired by setCurrentLocale only when the value actually changes; onChange returns this same
     * signal.
     */
    var localeChangedEvent = UnitSignal()

    private var defaultLocale = "en-US"
    private var currentLocale = "en-US"

    /**
     * Maps a locale id to its key-to-text table; lookups use the exact id string, so "en-US" and
     * "en" are separate entries.
     */
    private val translations = HashMap<String, Map<String, String>>()

    /**
     * Created together with this object; LocaleInitTask sets it back to null once it has finished.
     */
    var initTask: Task2? = LocaleInitTask()

    /**
     * Empty until setSupportedLocales is called; LocaleInitTask checks language codes against it
     * and picks English when none matches.
     */
    private var supportedLocales: Array<String> = arrayOf()

    fun setDefaultLocale(value: String) {
        defaultLocale = value;
    }

    fun setCurrentLocale(value: String) {
        // Setting the same value again fires no event and keeps the cached date names.
        if (currentLocale == value) {
            return
        }

        currentLocale = value
        val lang = toLanguageCode(value)
        // Only the language part counts, so "he-IL" gives "he" and turns right-to-left on.
        val rtl = lang == "ar" || lang == "fa" || lang == "he"
        rightToLeft = rtl
        rightToLeftLayout = rtl
        LocaleDateNames.invalidate()
        localeChangedEvent.fire()
    }

    fun getCurrentLocaleId(): String {
        return currentLocale;
    }

    fun getCurrentLanguage(): String {
        return toLanguageCode(currentLocale)
    }

    fun getCurrentLocaleValue(): String {
        return currentLocale
    }

    fun getDefaultLocaleValue(): String {
        return defaultLocale
    }

    fun getSupportedLocales(): Array<String> {
        return supportedLocales
    }

    fun setSupportedLocales(value: Array<String>) {
        supportedLocales = value
    }

    fun loadTranslations(locale: String, json: JsonObject) {
        val map = LinkedHashMap<String, String>()
        // Each value must be a JSON primitive, since jsonPrimitive throws for objects and arrays;
        // a later call for the same locale replaces the whole table.
        json.forEach { (key, value) ->
            val s = value.jsonPrimitive.content
            map[key] = s;
        }
        translations[locale] = map
    }

    @JvmStatic
    fun translate(key: String): String {
        var translated = translateInternal(key)
        // Empty strings count as missing, so an empty current translation falls through to English
        // and then to the key itself; an untranslated "Done" stays "Done".
        if (translated == null || translated == "") {
            translated = translations["en"]?.get(key)
        }
        if (translated != null && translated != "") {
            return translated
        }
        return key
    }

    @JvmStatic
    fun get(key: String): String = translate(key)

    fun localize(key: String): String = translate(key)

    /** The translation in the current locale only; null when it has none. */
    fun lookupInCurrentLocale(key: String): String? = translateInternal(key)

    fun format(key: String, vararg arguments: String): String = formatString(key, *arguments)

    fun getCurrentLocale(): String = currentLocale

    @get:JvmName("currentLocaleValueProperty")
    val currentLocaleValue: String get() = currentLocale

    val isRtl: Boolean get() = rightToLeft
    val isRightToLeft: Boolean get() = rightToLeft

    /** Fires on each change of the locale, as localeChangedEvent. */
    val onChange: UnitSignal get() = localeChangedEvent

    /**
     * JvmName keeps these property getters from clashing with the isRussian()-style functions on
     * the JVM.
     */
    @get:JvmName("isRussianValue") val isRussian: Boolean get() = isRussian()
    @get:JvmName("isBelarusianValue") val isBelarusian: Boolean get() = isBelarusian()
    @get:JvmName("isUkrainianValue") val isUkrainian: Boolean get() = isUkrainian()

    fun translateInternal(key: String): String? {
        // Null both when no table is loaded for the current locale and when the key is absent from
        // that table.
        val map = translations[currentLocale]
        if (map != null) {
            return map[key]
        }
        return null
    }

    fun toLanguageCode(locale: String): String {
        if (locale != "") {
            // Shortens only when a hyphen, or failing that an underscore, sits at index 2: "pt-BR"
            // gives "pt" and "en_US" gives "en", while "chs" and "fil-PH" come back unchanged.
            var i = locale.indexOf("-")
            if (i == -1) {
                i = locale.indexOf("_")
            }
            if (i == 2) {
                return locale.substring(0, 2)
            }
        }
        return locale
    }

    fun normalizeLocale(locale: String): String {
        // Underscores become hyphens before the fixed remaps, so "zh_TW" ends as "cht" and "iw_IL"
        // as "he-IL".
        var normalLocale = locale.replace("_", "-")
        if ("zh-CN" == normalLocale) {
            normalLocale = "chs"
        }
        if ("zh-HK" == normalLocale) {
            normalLocale = "cht"
        }
        if ("zh-TW" == normalLocale) {
            normalLocale = "cht"
        }
        if ("nb-NO" == normalLocale) {
            normalLocale = "no-NO"
        }
        if ("in-ID" == normalLocale) {
            normalLocale = "id"
        }
        if ("iw-IL" == normalLocale) {
            normalLocale = "he-IL"
        }

        return normalLocale
    }

    fun isUkrainian(): Boolean {
        return toLanguageCode(defaultLocale).lowercase() == "uk"
    }

    fun isEnglishUs(): Boolean {
        return "en-US" == defaultLocale;
    }

    fun isEnglishUk(): Boolean {
        return "en-UK" == defaultLocale || "en-GB" == defaultLocale;
    }

    fun isBelarusian(): Boolean {
        return toLanguageCode(defaultLocale).lowercase() == "be"
    }

    fun isRussian(): Boolean {
        return toLanguageCode(defaultLocale).lowercase() == "ru"
    }

    fun isFinnish(): Boolean {
        return "fi" == toLanguageCode(defaultLocale).lowercase()
    }

    fun isCisLanguage(): Boolean {
        val lang = toLanguageCode(defaultLocale).lowercase()
        return lang == "ru"
                || lang == "uk"
                || lang == "be"
                || lang == "uz"
                || lang == "hy"
                || lang == "ka"
                || lang == "kk"
                || lang == "az"
                || lang == "ky"
                || lang == "tg"

    }

    fun isCisNotUkrainian(): Boolean {
        return isCisLanguage() && toLanguageCode(defaultLocale) != "uk";
    }

    fun formatButtonUnlockHours(count: Int): String {
        return formatString("Watch a short video to unlock the button for {0} hours", count.toString())
    }

    fun formatDaysLeft(days: Int): String {
        val result = formatString("{0} days left", days.toString())
        // Only for Russian with exactly three days is "дней" replaced by "дня" in the formatted
        // text; other counts pass through unchanged.
        if(toLanguageCode(currentLocale) == "ru") {
            if (days == 3) {
                return result.replace("дней", "дня")
            }
        }
        return result
    }

    fun formatLandscapeUnlockDays(days: Int): String {
        var result = formatString("Watch a short video to unlock the landscape for {0} days", days.toString())
        // Same Russian three-day adjustment as in formatDaysLeft.
        if(toLanguageCode(currentLocale) == "ru") {
            if (days == 3) {
                return result.replace("дней", "дня")
            }
        }
        return result
    }

    @JvmStatic
    fun formatString(key: String, vararg arguments: String): String {
        val s = translate(key)

        // Scans the translated text one character at a time: "{" opens a placeholder, digits
        // accumulate in number, and "}" substitutes arguments[number]. For example, "{0} days
        // left" with "5" gives "5 days left".
        var isInCurlyBraces = false;
        var number = "";
        var result = "";

        val length = s.length
        var i = 0
        while (i < length) {
            val nextIndex = i + 1;
            val ch = s.substring(i, nextIndex);

            var digit: Int = -1;
            try {
                digit = ch.toInt();
            } catch (e: NumberFormatException) {
                digit = -1;
            }

            if (isInCurlyBraces && digit != -1) {
                number += digit;
            } else {
                if (isInCurlyBraces && ch == "}") {
                    val index = try {
                        number.toInt();
                    } catch (e: NumberFormatException) {
                        -1;
                    }
                    // An empty or out-of-range index, such as "{1}" with a single argument, is
                    // logged and the placeholder adds no text.
                    if (index < 0 || index + 1 > arguments.size) {
                        severe("Unexpected index value, index=$index, arguments.length=${arguments.size}, key=$key");
                        isInCurlyBraces = false;
                        number = ""
                    } else {
                        result += arguments[index];
                        isInCurlyBraces = false;
                        number = ""
                    }
                } else if (ch == "{") {
                    isInCurlyBraces = true;
                } else {
                    // Any other character inside braces closes the placeholder and is kept, while
                    // the "{" is dropped, so "{x}" yields "x}".
                    result += ch;
                    isInCurlyBraces = false;
                }
            }
            i = nextIndex
        }
        return result;

    }

    @JvmStatic
    fun getDoneLabel(): String {
        // English always gets the literal "Done"; in other languages an untranslated "Done" falls
        // back to the translation of "Finish".
        if ("en" == toLanguageCode(currentLocale)) {
            return "Done"
        }
        var s = translate("Done");
        if ("Done" != s) {
            return s;
        }
        return translate("Finish");
    }

    @JvmStatic
    fun getOptionsLabel(): String {
        var s = translate("Options");
        // The "Settings" fallback is returned as it is, without translation.
        if ("Options" == s) {
            s = "Settings";
        }
        return s;
    }

    fun getWatchAdLabel(): String {
        // English gets "Watch ad" directly; other languages translate the separate key "Watch
        // video".
        if ("en" == toLanguageCode(currentLocale)) {
            return "Watch ad";
        }
        return translate("Watch video");
    }

    fun hasRussianDeviceLocale(): Boolean {
        // System locales arrive as Locale.toString values such as "ru_RU", which toLanguageCode
        // reduces to "ru".
        return LocaleManager.getSystemLocales().find {
            toLanguageCode(it) == "ru"
        } != null
    }

    fun buildLocaleTag(isoLanguage: String, isoCountry: String): String {
        // An empty country gives the bare language; either way the tag is normalized, so "in" with
        // "ID" gives "id".
        return normalizeLocale(
            if (isoCountry != "") {
                isoLanguage + "-" + isoCountry;
            } else {
                isoLanguage;
            }
        )
    }

}
