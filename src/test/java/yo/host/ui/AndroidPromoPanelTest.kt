package yo.host.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * A guide's promo panel: its button is the guide's primary action and then closes the panel while
 * it still counts as visible (the notification guide then asks for the permission); back declines,
 * the panel counts as hidden and the guide's secondary action runs before the close.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AndroidPromoPanelTest {
    private fun showPanel(events: MutableList<String>): AndroidPromoPanel {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val panel = AndroidPromoPanel(activity)
        panel.buttonText = "Temperature in Status Bar"
        panel.message = "Allow notifications"
        panel.buttonLabel = "Next"
        panel.onFinish = { events.add("finish") }
        panel.onDismiss = { events.add("dismiss") }
        panel.onCancel = { events.add("cancel, visible=${panel.visible}, finished=${panel.finished}") }
        panel.show()
        shadowOf(Looper.getMainLooper()).idle()
        return panel
    }

    @Test
    fun theButtonFinishesAndBackDeclines() {
        val accepted = ArrayList<String>()
        val panel = showPanel(accepted)
        assertTrue(panel.ready)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("finish", "cancel, visible=true, finished=true"), accepted)
        assertFalse(panel.visible)

        val declined = ArrayList<String>()
        showPanel(declined)
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        dialog.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("dismiss", "cancel, visible=false, finished=false"), declined)
    }
}
