/*
 * Hosts location properties in an activity whose content layout provides the fragment container.
 * The launching intent's extras are passed unchanged as the fragment's arguments.
 */
package yo.location.ui.mp.properties

import android.os.Bundle
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.IconIds
import yo.location.ui.mp.LayoutIds
import yo.ui.YoActivity

class LocationPropertiesActivity : YoActivity(YoModel.buildAsyncAccess(), IconIds.fragmentContainer) {
    override fun onCreateContent(bundle: Bundle?) {
        setContentView(LayoutIds.locationPropertiesActivity)
    }

    override fun createFragment(bundle: Bundle?): LocationPropertiesFragment {
        val fragment = LocationPropertiesFragment()
        // Extras may be null, in which case the fragment gets no arguments.
        val args = getIntent().extras
        fragment.setArguments(args)
        return fragment
    }

    companion object
}
