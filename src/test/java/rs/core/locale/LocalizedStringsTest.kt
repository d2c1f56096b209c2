/*
 * Checks LocalizedStrings lookup and formatting with translation tables built in the test. Lookup
 * falls back from the current locale to English and then to the key itself. Formatting fills
 * numbered placeholders, and RTL follows the language part of the locale. The current locale is
 * global state, so tearDown resets it after each test.
 */
package rs.core.locale

import android.app.Application
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalizedStringsTest {
    /**
     * Builds a JsonObject table of string pairs, the form loadTranslations takes.
     */
    private fun table(vararg pairs: Pair<String, String>) = JsonObject(pairs.associate { it.first to JsonPrimitive(it.second) })

    @After
    fun tearDown() {
        // The locale outlives a test, so it is reset to keep tests independent.
        LocalizedStrings.setCurrentLocale("en-US")
    }

    @Test
    fun lookupFallsBackFromTheLocaleToEnglishToTheKey() {
        LocalizedStrings.loadTranslations("en", table("Today" to "Today", "Tomorrow" to "Tomorrow!"))
        // The empty German "Tomorrow" is treated as missing, so translate falls back to English
        // "Tomorrow!".
        LocalizedStrings.loadTranslations("de", table("Today" to "Heute", "Tomorrow" to ""))
        LocalizedStrings.setCurrentLocale("de")

        assertEquals("Heute", LocalizedStrings.translate("Today"))
        assertEquals("Tomorrow!", LocalizedStrings.translate("Tomorrow"))
        assertEquals("Unknown key", LocalizedStrings.translate("Unknown key"))
        assertEquals("Heute", "Today".localize())
        // lookupInCurrentLocale does not fall back and gives null for an unknown key.
        assertNull(LocalizedStrings.lookupInCurrentLocale("Unknown key"))
    }

    @Test
    fun formatStringPutsTheArgumentsAtTheirNumbers() {
        LocalizedStrings.loadTranslations("fr", table("{0} of {1}" to "{1} : {0}"))
        LocalizedStrings.setCurrentLocale("fr")

        // The French pattern reverses the order: "{1} : {0}" with "3" and "10" gives "10 : 3".
        assertEquals("10 : 3", LocalizedStrings.formatString("{0} of {1}", "3", "10"))
        // The same index may appear more than once.
        assertEquals("a-b-a", LocalizedStrings.formatString("{0}-{1}-{0}", "a", "b"))
    }

    @Test
    fun placeholderWithoutArgumentIsDroppedAndTheNextStillWorks() {
        // No table for "xx" is loaded here.
        LocalizedStrings.setCurrentLocale("xx")

        // {5} has no argument and becomes empty, which leaves two spaces; {0} is still filled with
        // "a".
        assertEquals("x  y a", LocalizedStrings.formatString("x {5} y {0}", "a"))
    }

    @Test
    fun rightToLeftFollowsTheLanguage() {
        LocalizedStrings.setCurrentLocale("he-IL")
        assertEquals(true, LocalizedStrings.isRtl)
        LocalizedStrings.setCurrentLocale("de")
        assertEquals(false, LocalizedStrings.isRtl)
        // toLanguageCode keeps only the language part, so "pt-BR" becomes "pt".
        assertEquals("pt", LocalizedStrings.toLanguageCode("pt-BR"))
    }
}
