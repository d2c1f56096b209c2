package yo.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.core.event.ObjectEventListener

/**
 * The main screen routes every activity result through this controller: a listener registered for
 * a request code wins, the controller's own code goes to its one-shot signal, other codes are left
 * to the caller.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActivityResultControllerTest {
    private val controller = ActivityResultController(19)

    @Test
    fun registeredCodeReachesItsListenerWithTheExtras() {
        val received = ArrayList<ActivityResultController.ActivityResult>()
        controller.addListener(21, ObjectEventListener { received.add(it) })
        var signalled = false
        controller.eventDispatcher.add { signalled = true }

        assertTrue(controller.onActivityResult(21, Activity.RESULT_OK, Intent("x"), arrayOf(true)))
        // the listener stays for later results with the same code
        assertTrue(controller.onActivityResult(21, Activity.RESULT_CANCELED, null))

        assertEquals(2, received.size)
        assertTrue(received[0].success)
        assertEquals("x", received[0].data?.action)
        assertEquals(true, received[0].extras[0])
        assertFalse(received[1].success)
        assertEquals(0, received[1].extras.size)
        assertFalse(signalled)
    }

    @Test
    fun ownCodeFiresTheSignalOnceAndOtherCodesAreNotHandled() {
        var count = 0
        controller.eventDispatcher.add { count++ }

        assertFalse(controller.onActivityResult(7, Activity.RESULT_OK, null))
        assertTrue(controller.onActivityResult(19, Activity.RESULT_OK, null))
        assertTrue(controller.onActivityResult(19, Activity.RESULT_OK, null))

        assertEquals(1, count)
    }
}
