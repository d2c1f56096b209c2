package yo.landcape.ui.mp.organizer.viewmodel.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeOrganizerViewModel

/**
 * The factory of the landscape screens' view models (the organizer's), shared by the host's
 * ViewModelFactory and the organizer's dialogs.
 */
object LandscapeUiViewModelFactory {
    private val factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
            LandscapeOrganizerViewModel::class.java -> LandscapeOrganizerViewModel() as T
            else -> throw IllegalArgumentException("Unknown view model ${modelClass.name}")
        }
    }

    @JvmStatic
    fun getFactory(): ViewModelProvider.Factory = factory

    @JvmStatic
    fun create(): ViewModelProvider.Factory = factory
}
