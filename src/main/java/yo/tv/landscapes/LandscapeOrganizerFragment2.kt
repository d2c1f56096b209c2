/*
 * Hosts LandscapeBrowseFragment inside its own layout and passes its arguments on to it. It also
 * turns on immersive mode when the build supports it.
 */
package yo.tv.landscapes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import yo.app.R
import yo.core.AppBuild
import yo.ui.YoFragment

class LandscapeOrganizerFragment2 : YoFragment() {

    @Override
    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.tv_landscape_organizer_fragment, container, false)
    }

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(AppBuild.isImmersiveSupported()) {
            val decorView = requireActivity().window.decorView
            // The immersive flag is added to the flags already set, instead of replacing them.
            val uiOptions = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
            decorView.systemUiVisibility = uiOptions
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // When the container already holds a fragment, as after the fragment manager restores
        // child fragments on recreation, no second browse fragment is added.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) != null) {
            return
        }
        val fragment = LandscapeBrowseFragment()
        fragment.arguments = arguments
        childFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }
}
