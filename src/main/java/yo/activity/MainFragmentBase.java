package yo.activity;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Fragment base holding its flags: handlesBack starts false and enabled starts true; disposed and
 * paused start false. Subclasses change them through the final setters.
 */
public abstract class MainFragmentBase extends Fragment {
	private boolean handlesBack = false;
	private boolean enabled = true;
	private boolean disposed = false;
	private boolean paused = false;

	protected final void setDisposed(boolean value) {
		disposed = value;
	}

	public final boolean isDisposed() {
		return disposed;
	}

	protected final void setPaused(boolean value) {
		paused = value;
	}

	public final boolean isPaused() {
		return paused;
	}

	protected final void setHandlesBack(boolean value) {
		handlesBack = value;
	}

	protected final void setEnabled(boolean value) {
		this.enabled = value;
	}

	public abstract void handleIntent(Intent v);

	public final boolean isHandlesBack() {
		return handlesBack;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public abstract boolean canGoBack();

	public abstract void onRootReady();

	public abstract void onVisibilityChanged(boolean v);
}
