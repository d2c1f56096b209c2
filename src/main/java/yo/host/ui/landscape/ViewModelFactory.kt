/*
 * Supplies view models to ViewModelProvider. The organizer view model is built by the shared
 * LandscapeUiViewModelFactory, and any other class is created through its public no-argument
 * constructor. One lazily created instance of this factory is reused.
 */
package yo.host.ui.landscape

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeOrganizerViewModel
import yo.landcape.ui.mp.organizer.viewmodel.android.LandscapeUiViewModelFactory

class ViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        LandscapeOrganizerViewModel::class.java ->
            LandscapeUiViewModelFactory.getFactory().create(modelClass) as T
        else -> modelClass.getConstructor().newInstance()
    }

    companion object {
        private val instance = lazy { ViewModelFactory() }
        fun getInstance(): ViewModelFactory = instance.value
    }
}
