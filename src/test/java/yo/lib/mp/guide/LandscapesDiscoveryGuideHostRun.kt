package yo.lib.mp.guide

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.ui.Tooltip
import yo.core.options.GeneralOptions
import yo.host.ui.landscape.MainScreenHostTest

/**
 * The main screen left alone on a fresh start: after the swipe tutorial's time the landscapes
 * discovery guide's timer shows its tooltip on the landscape button; its own timer then takes it down,
 * and the guide finishes on the app thread, counting the reminder.
 */
class LandscapesDiscoveryGuideHostRun : MainScreenHostTest() {
    @Test
    fun theTimedGuideShowsItsTooltipOnTheLandscapeButton() {
        val win = startMainScreen().win
        val counter = GeneralOptions.landscape_discovery_guide_remind_counter
        settle { win.guide.currentGuide is LandscapesDiscoveryGuide && onGl(win) { win.glView.screen.landscapeButton.guideController } != null }
        val tooltip = onGl(win) { win.glView.screen.children.filterIsInstance<Tooltip>().single() }
        assertEquals("Landscape collection", onGl(win) { tooltip.text })
        assertTrue(onGl(win) { tooltip.isVisible })

        settle { win.guide.currentGuide == null }
        assertTrue(onGl(win) { win.glView.screen.landscapeButton.guideController == null && tooltip.isDisposed })
        assertEquals(counter + 1, GeneralOptions.landscape_discovery_guide_remind_counter)
    }
}
