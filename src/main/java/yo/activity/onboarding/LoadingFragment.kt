/*
 * Onboarding placeholder that only inflates the loading layout; the controller shows it while a
 * location lookup is pending, and canKeepFragment returns false.
 */
package yo.activity.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import yo.app.R
import yo.ui.YoFragment

class LoadingFragment : YoFragment() {
    init {
        logTag = "LoadingFragment"
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.loading_fragment, container, false)
        return view
    }

    override fun canKeepFragment(): Boolean = false
}
