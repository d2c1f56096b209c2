package yo.lib.mp.guide

import android.graphics.PointF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.ui.Tooltip
import yo.core.options.GeneralOptions
import yo.host.ui.landscape.MainScreenHostTest

/**
 * The main screen left alone on a fresh start: after the swipe tutorial's time the landscapes
 * discovery guide's timer (which a tap restarts) shows its tooltip on the landscape button; its own timer then takes it down,
 * and the guide finishes on the app thread, counting the reminder.
 */
class LandscapesDiscoveryGuideHostRun : MainScreenHostTest() {
    @Test
    fun theTimedGuideShowsItsTooltipOnTheLandscapeButton() {
        val win = startMainScreen().win
        val counter = GeneralOptions.landscape_discovery_guide_remind_counter
        // A tap during the guide's countdown (it reaches the guide on the GL thread) restarts the countdown.
        settle { (win.guide.currentGuide as? LandscapesDiscoveryGuide)?.isLaunched == false }
        touchGl(PointF(360f, 800f), PointF(360f, 800f))
        settle { win.guide.currentGuide is LandscapesDiscoveryGuide && onGl(win) { win.glView.screen.landscapeButton.guideController } != null }
        val tooltip = onGl(win) { win.glView.screen.children.filterIsInstance<Tooltip>().single() }
        assertEquals("Landscape collection", onGl(win) { tooltip.text })
        assertTrue(onGl(win) { tooltip.isVisible })

        settle { win.guide.currentGuide == null }
        assertTrue(onGl(win) { win.glView.screen.landscapeButton.guideController == null && tooltip.isDisposed })
        assertEquals(counter + 1, GeneralOptions.landscape_discovery_guide_remind_counter)
    }
}
