/*
 * Redraws the main fragment's screen when app options change, and the listener posts each event to
 * the main thread. startObserving sets the flag and detaches the listener from the options change
 * event. stopObserving clears the flag, attaches the listener and redraws at once. The constructor
 * attaches nothing, so no events arrive before the first stopObserving call.
 */
package yo.app.view;

import kotlin.Unit;

import rs.core.event.Event;
import rs.core.event.ObjectEventListener;
import rs.core.thread.ThreadControllers;

import yo.activity.MainFragment;
import yo.lib.mp.model.YoModel;

public class OptionsObserver {
	// Options change events are handled on the main thread; nothing is refreshed once observing is set
	private ObjectEventListener listener = new ObjectEventListener() {
		private Unit refreshIfNotObserving() {
			if (observing) return null;
			refreshScreen();
			return null;
		}

		public void handleEvent(Event event) {
			ThreadControllers.getMain().post(() -> refreshIfNotObserving());
		}

		@Override
		public void onEvent(Object sender) {
			handleEvent((Event) sender);
		}
	};
	private boolean observing = false; 
	private int pendingCount = 0;
	private int retryCount = 0;
	private int skipCount = 0;
	private char[] charBuffer = new char[256];
	private StringBuilder textBuffer = new StringBuilder();
	private MainFragment activity;
	
	public OptionsObserver(MainFragment activity) {
		this.activity = activity;
	}
		
	/**
	 * Invalidates the window's screen controller so the screen is drawn again with the current
	 * options.
	 */
	private void refreshScreen() {
        activity.getWin().getScreenController().invalidate();
    }
	
    public void startObserving() {
    	observing = true;
        YoModel.INSTANCE.getOptions().getOnChange().removeListener(listener);
    }
    
    public void stopObserving() {
    	observing = false;
    	YoModel.INSTANCE.getOptions().getOnChange().addListener(listener);
		// Redraws right away, so changes made while the listener was detached show without waiting
		// for an event.
		refreshScreen();
    }
}
