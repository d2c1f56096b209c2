package yo.core.location.moment

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.core.time.TimeUtil
import yo.nativeland.NativeLandscapeTestBase

/**
 * The holidays the town scenes dress for (ghosts and skeletons, hearts, children, the bunny car),
 * asked of the landscape's day by id, each on its own local date.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MomentDayHolidayTest : NativeLandscapeTestBase() {
    /** The holiday ids of the given local date at noon in Singapore. */
    private fun holidaysOn(year: Int, month: Int, day: Int): List<Int> {
        val local = TimeUtil.toTimestamp(year, month, day, 12, 0, 0, 0, null)
        model.clock.setGmt(TimeUtil.localToGmt(local, 8f))
        model.clock.notifyChanged()
        idle()
        return (1..4).filter { context.momentEvent.isHoliday(it) }
    }

    @Test
    fun eachHolidayFallsOnItsLocalDateAndEasterMovesWithTheYear() {
        assertEquals(listOf(1), holidaysOn(2026, 10, 31))
        assertEquals(listOf(2), holidaysOn(2026, 2, 14))
        assertEquals(listOf(3), holidaysOn(2026, 6, 1))
        assertEquals(listOf(4), holidaysOn(2025, 4, 20))
        assertEquals(listOf(4), holidaysOn(2026, 4, 5))
        assertEquals(emptyList<Int>(), holidaysOn(2026, 4, 20))
    }
}
