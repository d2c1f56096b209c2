/*
 * Shows a cached dialog of surprise entries from the host's view model and maps the chosen entry
 * id to an action. The action can select a landscape by name, open an external link or app page,
 * or show a guide. The first showSurpriseMenu call builds the adapter and dialog, and later calls
 * only refresh the adapter and reuse the dialog. Every choice sends an analytics action event
 * before acting.
 */
package yo.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.lib.AppLog
import yo.ui.MenuItem2
import yo.ui.SurpriseMenuViewModel

class SurpriseMenu(private val host: OverflowMenuController) {
    val appScreen: MainScreenController
        get() = host.fragment.win
    private var surpriseDialog: AlertDialog? = null
    /**
     * Assigned on the first showSurpriseMenu call together with the dialog, so the refresh path
     * only runs after it is set.
     */
    private lateinit var surpriseMenuAdapter: OverflowMenuAdapter

    private var surpriseParams = mutableMapOf<Any?, Any?>()
    val menuModel: SurpriseMenuViewModel
        get() = host.viewModel.surpriseMenu


    private fun openFillwordsLink() {
        // Opens the link with ACTION_VIEW. The analytics event below is sent whether or not an
        // activity was found.
        val activity: Activity = appScreen.getActivity()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://redirect.appmetrica.yandex.com/serve/APPMETRICA_TRACKING_ID"))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, LocalizedStrings.translate("Error"), Toast.LENGTH_SHORT).show()
        } catch (exception: Exception) {
            AppLog.logSevereThrowable(exception)
        }
        val parameters: MutableMap<String, String> = HashMap<String, String>()
        parameters["name"] = "fillwords_menu_item_tap"
        Analytics.sendEvent("action", parameters)
    }

    private fun openSnowGlobusStore() {
        val activity: Activity = appScreen.getActivity()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.snowglobus.android"))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, LocalizedStrings.translate("Error"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            AppLog.logSevereThrowable(e)
        }
    }

    /**
     * item is the row position reported by the dialog. The id is read from the items list captured
     * when the dialog was first built.
     */
    private fun onSurpriseSelected(items: List<MenuItem2>, item: Int) {
        val landscapeId = items[item].itemId
        onSurpriseChosen(landscapeId)
    }

    /**
     * The menu_surprise event is sent for every id, including those that fall to the else branch.
     */
    fun onSurpriseChosen(id: String) {
        val parameters: MutableMap<String, String> = HashMap<String, String>()
        parameters["name"] = "menu_surprise"
        Analytics.sendEvent("action", parameters)
        when (id) {
            "amelie" -> appScreen.selectLandscapeByName("amelie")
            "fiesta" -> appScreen.selectLandscapeByName("fiesta")
            "fillwords" -> openFillwordsLink()
            "snow_globus" -> openSnowGlobusStore()
            "football" -> appScreen.showGuide()
            // Any other id is selected as a landscape by name.
            else -> appScreen.selectLandscapeByName(id)
        }
    }


    /**
     * On the first call the items list read here is captured by the dialog callback. Later calls
     * only ask the existing adapter to redraw and show the same dialog again.
     */
    fun showSurpriseMenu() {
        val items = menuModel.items
        val surpriseDialog = surpriseDialog
        if (surpriseDialog == null) {
            surpriseMenuAdapter = OverflowMenuAdapter(host.activity, items)
            this.surpriseDialog = SurpriseDialogFactory.createSurpriseDialog(host.activity, surpriseMenuAdapter) { position: Int -> onSurpriseSelected(items, position) }
            this.surpriseDialog!!.show()
            return
        }
        surpriseMenuAdapter.notifyDataSetChanged()
        this.surpriseDialog!!.show()
    }

}
