/*
 * Base activity for settings screens that uses a toolbar as the action bar, with an up arrow whose
 * tap takes the same path as Back, and applies window insets to the content view.
 */
package yo.ui.settings

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import rs.core.Scheduler
import rs.lib.ui.WindowHelper
import yo.lib.mp.model.YoModel
import yo.ui.YoActivity

@Suppress("unused")
abstract class ToolbarSettingsActivity(gate: Scheduler = YoModel.buildAsyncAccess()): YoActivity(gate, SettingsIds.prefSummary) {
    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(SettingsColorIds.textColor)
        val toolbar = findViewById<Toolbar>(SettingsIds.prefIcon)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(this::onNavigationClick)
        checkNotNull(supportActionBar).setDisplayHomeAsUpEnabled(true)
        WindowHelper.installInsetsListener(findViewById<View>(android.R.id.content))
    }

    private fun onNavigationClick(view: View?) {
        onBackPressed()
    }
}
