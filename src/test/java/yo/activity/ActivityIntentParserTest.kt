/*
 * Checks the start options that ActivityIntentParser reads from a launch intent. A plain MAIN
 * intent leaves enabled true and label null, and a "date" extra turns enabled off. A VIEW weather
 * link puts its location_id into label, turns enabled off and leaves title null. An id without the
 * "gn:" prefix makes parsing throw.
 */
package yo.activity

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start options MainFragment reads from the launch intent. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ActivityIntentParserTest {

    @Test
    fun launcherIntentIsPlainLaunch() {
        val params = ActivityIntentParser()
        params.parseIntent(Intent(Intent.ACTION_MAIN))
        assertTrue(params.enabled)
        assertNull(params.label)

        // A fresh parser is used so that options from the first parse cannot carry over.
        val dated = ActivityIntentParser()
        dated.parseIntent(Intent(Intent.ACTION_MAIN).putExtra("date", "2026-05-01"))
        assertFalse(dated.enabled)
    }

    @Test
    fun weatherLinkSelectsItsLocation() {
        val params = ActivityIntentParser()
        params.parseIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://weatherapp.example/weather?location_id=gn:2643743")))
        assertEquals("gn:2643743", params.label)
        assertFalse(params.enabled)
        assertNull(params.title)
    }

    @Test(expected = IllegalStateException::class)
    fun weatherLinkWithoutGeonameIdFails() {
        // "2643743" lacks the "gn:" prefix that the link in the previous test carries, so
        // parseIntent throws IllegalStateException.
        ActivityIntentParser().parseIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://weatherapp.example/weather?location_id=2643743")))
    }
}
