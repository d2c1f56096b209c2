/*
 * Shows a season-book landscape that holds a HouseRooms part, using the helpers of
 * NativeLandscapeTestBase for the forecast, the clock hour and the clip tree. It then reads its
 * single room's light as the hour changes. The second test calls the room factory on a bare
 * HouseRooms, with no landscape.
 */
package yo.lib.mp.gl.landscape.parts.house

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.nativeland.NativeLandscapeTestBase

/**
 * A house in a season-book landscape over Singapore through tomorrow: a room lights up after dark
 * while its household is awake (7 to 23) and goes dark at bedtime and by day.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class HouseRoomsTest : NativeLandscapeTestBase() {

    /**
     * onRoomsReset builds the one room the first test expects, index 2, awake from 7 to 23.
     */
    private class House : HouseRooms("house_mc", 300f) {
        override fun onRoomsReset() {
            val room = Room(this, 2)
            room.wakeTime = 7f
            room.sleepTime = 23f
        }
    }

    private class HouseLandscape : Landscape() {
        val house = House()

        override fun doInit() {
            val view = LandscapeView(this)
            setView(view)
            val book = SeasonBookPart()
            book.setNativeLandscape(this, 2)
            view.rootPart.add(book)
            book.add(house)
        }
    }

    @Test
    fun aRoomIsLitAfterDarkUntilBedtime() {
        giveForecast()
        setTime(12f)
        // The clip tree has house_mc with a body child, matching the name the House was built
        // with.
        val landscape = show(HouseLandscape(), "com.yowindow.house", { page(clip("house_mc", clip("body"))) })
        val rooms = landscape.house.rooms
        assertEquals(1, rooms.size)
        assertEquals(false, rooms[0].light.lit)
        setTime(21f)
        // 21 h is after dark and before the 23 h sleep time.
        assertEquals(true, rooms[0].light.lit)
        setTime(23.5f)
        // 23.5 h is past sleepTime, so the light is off while it is still dark.
        assertEquals(false, rooms[0].light.lit)
        setTime(12f)
        // By day the light is off, though the household is awake.
        assertEquals(false, rooms[0].light.lit)
    }

    @Test
    fun getRoomAddsANewRoomToTheHouseOnce() {
        val house = HouseRooms("house_mc", 300f)
        val room = house.roomFactory.getRoom("w1")
        assertEquals(listOf(room), house.rooms)
        // A second request for the same name returns the same room and adds none.
        assertSame(room, house.roomFactory.getRoom("w1"))
        assertEquals(1, house.rooms.size)
    }
}
