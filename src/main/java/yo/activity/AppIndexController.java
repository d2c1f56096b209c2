package yo.activity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;

import rs.core.android.AndroidUtil;
import rs.core.event.Event;
import rs.core.event.ObjectEventListener;
import rs.core.locale.LocalizedStrings;
import rs.lib.AppLog;
import rs.lib.RsSystemContext;

import yo.core.AppBuild;
import yo.core.location.LocationInfo;
import yo.core.location.LocationInfos;
import yo.core.location.LocationManager2;
import yo.host.HostApp;

/**
 * Reports the selected location to Firebase App Indexing as an index entry plus a view action. The
 * action ends when the location changes or on stop.
 */
class AppIndexController {
	private Action appIndexAction;
	private final MainFragment host;

	public AppIndexController(MainFragment host) {
		this.host = host;
	}

	/**
	 * Added in start3 and removed in stop; each state event re-runs updateAppIndex.
	 */
	private ObjectEventListener StateListener = (event) -> onStateChanged(this, (Event) event);

	public void dispose() {

	}

	static public void onStateChanged(AppIndexController controller, Event e) {
		controller.onLocationChanged(e);
	}

	public void start3() {
		LocationManager2 model = HostApp.INSTANCE.getModel().getLocationManager();
		model.onChange.add(StateListener);
		// Indexes the current location at once rather than waiting for a state event.
		updateAppIndex();
	}

	public void stop() {
		LocationManager2 model = HostApp.INSTANCE.getModel().getLocationManager();
		model.onChange.remove(StateListener);

		if (appIndexAction != null) {
			clearAppIndexAction();
		}
		lastLocationId = null;
	}

	private String lastLocationId;

	private void clearAppIndexAction() {
		if (appIndexAction == null) {
			AppLog.logFailure("myAppIndexAction is null");
			return;
		}
        /*
        Call the App Indexing API end method to indicate the user
        has left the page.
        */
		FirebaseUserActions.getInstance(host.getContext()).end(appIndexAction);
		appIndexAction = null;
	}

	private void onLocationChanged(Event e) {
		updateAppIndex();
	}

	private void updateAppIndex() {
		// Must run on the system context's thread.
		RsSystemContext.requireInstance().getThreadController().assertThread();
        LocationManager2 model = yo.host.HostApp.INSTANCE.getModel().getLocationManager();
		String id = model.getSelectedId();
		String locationId = model.resolveId(id);
        // An unchanged resolved id returns early, so the same view action is not restarted.
        if (AndroidUtil.equal(lastLocationId, locationId)) {
            return;
        }

       if (appIndexAction != null) {
            FirebaseUserActions.getInstance(host.getContext()).end(appIndexAction);
            appIndexAction = null;
        }

        // The id is stored before the lookup below. If that lookup fails, no action is active, and
        // the same id is not retried until the location changes.
        lastLocationId = locationId;

        String locationTitle = LocalizedStrings.translate("Weather");
        String siteHost = AppBuild.getSiteHost();
        String url = "http://" + siteHost + "/weather.php";
        if (locationId != null) {
        	// Home is checked on the raw selected id, not the resolved one.
        	if (!"#home".equals(id)) {
				LocationInfo locationInfo = LocationInfos.get(locationId);
	            if (locationInfo == null) {
	            	return;
				}

				locationTitle += " " + locationInfo.getName();
				url += "?location_id=" + locationId;
			}
        }

        host.getActivity().getPackageName();
        // Define local variables that represent the metadata fields for indexing.
        Indexable easyToRank = Indexables.digitalDocumentBuilder()
                .setName(locationTitle)
                .setUrl(url)
                .build();

        // Call the App Indexing API update method to add the current page's
        // metadata to the index.
        Task<Void> task = FirebaseAppIndex.getInstance(host.getContext()).update(easyToRank);
		task.addOnSuccessListener(l->{

		});
		// Failures are only logged, and only when logging is not suppressed.
		task.addOnFailureListener(e-> {
			if (!AndroidUtil.isLogSuppressed()) {
				AppLog.logSevere("App Indexing API: Failed to add note to index. " + e.getMessage());
			}

		}) ;

		/*
         Set the metadata for the current page. The metadata is used to describe
         what the user will find on the page when they open it from Google
         Search results.
       */
		appIndexAction = Actions.newView(locationTitle, url);
		/*
         Call the App Indexing API start method to indicate a user has
         navigated to this page.
       */
		FirebaseUserActions.getInstance(host.getContext()).start(appIndexAction);
	}
}
