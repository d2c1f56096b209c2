package rs.lib.mp.ui;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import kotlinx.coroutines.CoroutineScope;

/**
 * Base view model that calls onDispose() when it is cleared.
 */

public abstract class UiViewModel extends ViewModel {

    public final CoroutineScope get_viewModelScope() {
        // This scope is tied to the ViewModel and is cancelled when it is cleared.
        return ViewModelKt.getViewModelScope(this);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Runs after the base cleanup, as the last step of clearing.
        this.onDispose();
    }

    protected abstract void onDispose();
}
