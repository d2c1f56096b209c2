/*
 * Base class for the sky-eraser screens: when a view is created it either asks the host activity,
 * as an EraserEditorModel, to erase the sky and waits for the photo callback, or posts a notice
 * about photo data that is already loaded. It shares an activity-scoped EraserViewModel, whose
 * saving flag drives a progress indicator (the activity's progress view, or a dialog when there is
 * none) and whose saved callback records parameters on the host. Storage permission goes through
 * requestPermission and onRequestPermissionsResult, with one pending request at a time. Hints are
 * animated in and hidden later by a task that checks a timestamp. onAttach must run before
 * onCreate, which must run before onViewCreated, because later steps use the progress view, the
 * handler and the bound view model set up by earlier ones.
 */
package yo.skyeraser.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import rs.core.android.AndroidAssertKt;
import rs.core.event.ObjectEventListener;
import rs.core.locale.LocalizedStrings;
import rs.lib.android.util.BooleanUtil;

import yo.app.R;
import yo.landcape.ui.mp.organizer.controller.LandscapeMigrationController;
import yo.landcape.ui.mp.organizer.view.BackClickListener;
import yo.lib.mp.StorageHolder;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.saf.LandscapeStorage;
import yo.lib.mp.model.storage.YoStorage;
import yo.os.resources.AnimationIds;
import yo.os.resources.ViewIds;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.model.EraserEditorModel;
import yo.skyeraser.mp.core.PhotoData;
import yo.skyeraser.mp.util.Logger;
import yo.skyeraser.ui.view.TransientNotification;
import yo.skyeraser.utils.WindowUtils;
import yo.skyeraser.viewmodel.EraserViewModel;
import yo.ui.ActivityResultController;
import yo.ui.StoragePermissionWizard;
import yo.ui.view.ProgressView;
import yo.viewmodel.Notice;

public abstract class BasePhotoFragment extends Fragment {
	/**
	 * Prefix for every Logger call made by this class.
	 */
	protected final String tag;
	/**
	 * Built with 11, the same number that requestStoragePermission passes as its request code.
	 */
	private ActivityResultController activityResults;

	private ProgressView progressView;
	private EraserViewModel viewModel;
	private LandscapeMigrationController organizerController;
	/**
	 * Created in onCreate, so the delayed hint hiding and the post in onViewCreated depend on
	 * onCreate having run.
	 */
	private Handler handler;
	private View toastView;
	private ProgressDialog progressDialog;

	/**
	 * Read from the fragment arguments in onCreate; false when there are no arguments.
	 */
	private boolean finishOnExit;
	private boolean saveOnExit;
	/**
	 * Time of the latest hint in milliseconds, or 0 after hideToast; HideToastTask compares its
	 * own value against this one.
	 */
	private long toastTime;
	private boolean dirty;
	/**
	 * True only when onCreate received a bundle that onSaveInstanceState marked.
	 */
	private boolean restored;
	private final StoragePermissionWizard uiHelper;
	/**
	 * Holds at most one request; a second request made before the first answer replaces it.
	 */
	private PermissionRequest pendingPermission;

	/**
	 * The Kotlin callbacks are kept in fields so the same listener object can later be removed
	 * from viewModel.saving.
	 */
	private final Function0 retryAction = () -> retryStorageLoad();

	private final Function1 errorHandler = notice -> handleViewModelError((Notice) notice);

	private final Function1 landscapeUpdatedHandler = isNew -> handleLandscapeUpdated((Boolean) isNew);

	private ObjectEventListener loadingHandler = loading -> onLoadingChanged((Boolean) loading);

	public BasePhotoFragment(String tag) {
		this.tag = tag;
		this.activityResults = new ActivityResultController(11);
		this.uiHelper = new StoragePermissionWizard(this, this.activityResults);
	}

	/**
	 * Does nothing unless a subclass makes useImmersiveMode return true.
	 */
	public void updateDecorations(boolean immersive) {
		if (this.useImmersiveMode()) {
			WindowUtils.applyImmersiveMode(this.getActivity(), (ViewGroup) this.getActivity().getWindow().getDecorView(), immersive, false);
		}
	}

	/**
	 * If the permission is already granted, the callback runs at once with true; otherwise the
	 * request is stored and the answer arrives later through onRequestPermissionsResult.
	 */
	public void requestPermission(PermissionCallback callback, String permission, int requestCode) {
		Activity activity = getActivity();
		int result = activity.checkSelfPermission(permission);
		if (result == PackageManager.PERMISSION_GRANTED) {
			callback.onResult(true);
			return;
		}
		this.pendingPermission = new PermissionRequest(requestCode, callback, permission);
		requestPermissions(new String[]{permission}, requestCode);
	}

	private void requestStoragePermission(final boolean load) {
		// A denial leads to showPermissionRationale and a grant leads to waitForStorage.
		this.requestPermission(result -> onStoragePermissionResult(load, result), "android.permission.WRITE_EXTERNAL_STORAGE", 11);
	}

	/**
	 * Needs an AppCompatActivity host and a view holding R.id.toolbar; the back arrow is enabled
	 * only when the support action bar exists.
	 */
	private void setupToolbar() {
		View view = this.getView();
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		AppCompatActivity activity = (AppCompatActivity) this.getActivity();
		activity.setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new BackClickListener(this.getActivity()));
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		this.setHasOptionsMenu(true);
	}

	/**
	 * The dialog can't be cancelled by back or outside touch; its OK button only closes it.
	 */
	public static void showOutOfMemoryDialog(Activity activity) {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		builder.setMessage(LocalizedStrings.translate("Not enough memory.") + "\n" + LocalizedStrings.translate("Editing is not available."));
		builder.setCancelable(false);
		builder.setPositiveButton("OK", (dialogInterface, i) -> {
		});
		builder.show();
	}

	private void showErrorToast(Notice notice) {
		// The flag is converted to an int and used as the Toast duration, whose defined values are
		// 0 (short) and 1 (long).
		Toast.makeText(this.getActivity(), notice.message, BooleanUtil.toInt(notice.isImportant)).show();
	}

	private void onRetryClicked(boolean load, DialogInterface dialog, int id) {
		this.requestStoragePermission(load);
	}

	/**
	 * Bound as viewModel.onDoneClick; these Kotlin callbacks are typed to return Unit, and the
	 * Java versions return null.
	 */
	private Unit retryStorageLoad() {
		this.loadLandscapeIfStorageReady(true);
		return null;
	}

	private Unit handleViewModelError(Notice notice) {
		this.showErrorToast(notice);
		return null;
	}

	/**
	 * Acts only when isNew is true: it records the update flag and the new photo id on the
	 * ParamsHost host, marks the fragment dirty, and then ends the flow, which hides progress.
	 */
	private Unit handleLandscapeUpdated(Boolean isNew) {
		if (isNew) {
			this.getSettings().putParam("param_landscape_updated", true);
			if (this.viewModel != null) {
				this.getSettings().putParam("param_new_landscape", this.viewModel.getPhotoData().id());
			}
			this.setDirty(true);
			this.onPhotoFlowFinished();
		}
		return null;
	}

	/**
	 * Listener on viewModel.saving, so the progress indicator follows the save state.
	 */
	private void onLoadingChanged(Boolean loading) {
		if (loading) {
			this.showProgress();
		} else {
			this.hideProgress();
		}
	}

	private void updateProgress(boolean visible) {
		if (visible) {
			this.showProgress();
			return;
		}
		this.hideProgress();
	}

	/**
	 * Receives progress visibility changes from organizerController.
	 */
	private Unit handleProgressToggle(Boolean visible) {
		this.updateProgress(visible);
		return null;
	}

	/**
	 * Posted from onViewCreated so that onPhotoDataLoaded runs after view creation has returned.
	 */
	private void loadPhotoIfNeeded() {
		this.notifyPhotoDataIfAvailable();
	}

	private void onPhotoRequestFinished(PhotoData photo) {
		Logger.i(this.tag, "onRequestFinished");
		this.onPhotoDataLoaded(photo);
	}

	private void onStoragePermissionResult(boolean load, boolean allowed) {
		if (!allowed) {
			this.showPermissionRationale(load);
			return;
		}
		this.waitForStorage(load);
	}

	/**
	 * Nothing is reported when the host holds no photo data.
	 */
	private void notifyPhotoDataIfAvailable() {
		PhotoData photoData = this.getPhotoData();
		if (photoData != null) {
			this.onPhotoDataLoaded(photoData);
		}
	}

	/**
	 * Both branches end with viewModel.saveLandscape; when storage is initialized, the call goes
	 * through waitForStorage.
	 */
	private void loadLandscapeIfStorageReady(boolean load) {
		LandscapeStorage storage = (LandscapeStorage) YoStorage.getLandscapeStorageAccess();
		if (storage.isInitialized()) {
			this.waitForStorage(load);
			return;
		}
		this.viewModel.saveLandscape();
	}

	private void waitForStorage(boolean load) {
		this.viewModel.saveLandscape();
	}

	protected void setDirty(boolean b) {
		this.dirty = b;
	}

	protected boolean isFinishOnExit() {
		return this.finishOnExit;
	}

	protected boolean isSaveOnExit() {
		return this.saveOnExit;
	}

	protected void showHint(ViewGroup parent, String text) {
		this.showHintInternal(parent, text, false, -1);
	}

	protected void showHintWithDuration(ViewGroup parent, String text, long visibleDuration) {
		this.showHintInternal(parent, text, false, visibleDuration);
	}

	/**
	 * A new hint hides the current one first and reuses the parent's first child when it exists;
	 * otherwise the notification layout is inflated into the parent. A visibleDuration of 0 or
	 * less, such as the -1 from showHint, posts no hide task, so the hint stays until hideToast
	 * runs.
	 */
	protected void showHintInternal(ViewGroup parent, String text, final boolean pinned, long visibleDuration) {
		Logger.d(this.tag, "showHint: message=%s", text);
		if (this.toastView != null) {
			this.hideToast();
		}
		Activity activity = this.getActivity();
		if (activity == null) {
			return;
		}
		final TransientNotification transientView;
		if (parent.getChildCount() == 0) {
			transientView = (TransientNotification) ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_transient_notification, parent, false);
			parent.addView(transientView);
		} else {
			transientView = (TransientNotification) parent.getChildAt(0);
		}
		TextView messageView = transientView.findViewById(R.id.message);
		messageView.setText(text);
		this.toastView = transientView;
		// The 500 ms enter animation chooses pinned or temporary display when it starts and makes
		// the view visible when it ends.
		Animation animation = AnimationUtils.loadAnimation(transientView.getContext(), AnimationIds.enter);
		animation.setDuration(500L);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				transientView.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				if (pinned) {
					transientView.showPinned();
				} else {
					transientView.showTemporary();
				}
			}
		});
		transientView.startAnimation(animation);
		// Example: a hint at t=1000 with a 3000 ms duration posts a task for 1000, and a second
		// hint at t=2000 sets toastTime to 2000; at t=4000 the task sees 2000, not 1000, and
		// leaves the second hint showing.
		this.toastTime = System.currentTimeMillis();
		// The hint is hidden later only if no newer hint was shown in between
		if (visibleDuration > 0) {
			this.handler.postDelayed(new HideToastTask(this.toastTime), visibleDuration);
		}
	}

	/**
	 * The activity's progress view is preferred, and a dialog is used only when it is missing.
	 */
	protected void showProgress() {
		Logger.i(this.tag, "showProgress");
		if (this.progressView != null) {
			this.showProgressView();
			return;
		}
		this.showProgressDialog();
	}

	/**
	 * Retry asks for storage permission again with the same load flag; Cancel only closes the
	 * dialog.
	 */
	public void showPermissionRationale(final boolean load) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		String title = LocalizedStrings.translate(
				LocalizedStrings.translate("New landscape"));
		builder.setMessage(LocalizedStrings.translate("YoWindow requires a permission to store the landscape before using it."))
				.setCancelable(true)
				.setTitle(title)
				.setNegativeButton(LocalizedStrings.translate("Cancel"), (dialogInterface, which) -> { })
				.setPositiveButton(LocalizedStrings.translate("Retry"), (dialogInterface, which) -> {
					this.onRetryClicked(load, dialogInterface, which);
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * A dialog that is already showing is kept rather than stacked, and it can't be cancelled by
	 * the user.
	 */
	protected void showProgressDialog() {
		FragmentActivity activity = this.getActivity();
		if (activity == null) {
			return;
		}
		if (this.progressDialog != null) {
			return;
		}
		this.progressDialog = new ProgressDialog(activity);
		this.progressDialog.setMessage(LocalizedStrings.translate("Please wait..."));
		this.progressDialog.setCancelable(false);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.show();
	}

	/**
	 * Throws NullPointerException when the photo data or its landscapeInfo is null.
	 */
	protected LandscapeInfo getLandscapeInfo() {
		PhotoData photoData = this.getPhotoData();
		return Objects.requireNonNull(photoData.landscapeInfo);
	}

	protected void showProgressView() {
		if (this.progressView == null) {
			return;
		}
		this.progressView.setVisibility(View.VISIBLE);
		ProgressBar progressBar = this.progressView.findViewById(R.id.progress_bar);
		progressBar.setIndeterminate(true);
		TextView text = this.progressView.findViewById(ViewIds.progressText);
		text.setText(LocalizedStrings.translate("Please wait..."));
	}

	/**
	 * Returns null when the host activity is not a ParamsHost.
	 */
	public ParamsHost getSettings() {
		if (this.getActivity() instanceof ParamsHost) {
			return (ParamsHost) this.getActivity();
		}
		return null;
	}

	/**
	 * Returns null when the fragment is detached or when the host is not an EraserEditorModel.
	 */
	protected PhotoData getPhotoData() {
		FragmentActivity activity = this.getActivity();
		if (activity == null || !(activity instanceof EraserEditorModel)) {
			return null;
		}
		return ((EraserEditorModel) activity).getLandscape();
	}

	protected void updateActionBar() {
		AppCompatActivity activity = (AppCompatActivity) this.getActivity();
		if (activity == null) {
			return;
		}
		if (activity.getSupportActionBar() == null) {
			return;
		}
		ActionBar actionBar = activity.getSupportActionBar();
		String title = this.getActionBarTitle();
		actionBar.setTitle(title);
	}

	protected abstract String getActionBarTitle();

	protected SkyEraserActivity getSkyEraserActivity() {
		return (SkyEraserActivity)this.getActivity();
	}

	/**
	 * A host of the wrong type causes a ClassCastException that names its class; a null activity
	 * casts to null without any exception.
	 */
	public synchronized EraserEditorModel getDataHolder() {
		Object h = this.getActivity();
		try {
			return (EraserEditorModel) h;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(h.getClass().getName() + " must implement SkyEraserDataHolder");
		}
	}

	protected EraserViewModel getViewModel() {
		return this.viewModel;
	}

	/**
	 * Subclasses supply this value; requestPhotoData passes it to eraseSky as the removeOriginal
	 * flag.
	 */
	public abstract boolean getRequestOptions();

	/**
	 * Only the progress view counts here; a showing progress dialog does not make the fragment
	 * busy.
	 */
	public boolean isBusy() {
		if (this.isProgressViewVisible()) {
			return true;
		}
		return false;
	}

	public boolean isDirty() {
		return this.dirty;
	}

	/**
	 * Edits that the screen holds and has not yet handed to the photo data; none here.
	 */
	public boolean isDirtyPending() {
		return false;
	}

	protected void hideToast() {
		// Setting this to 0 makes any pending HideToastTask do nothing, since its timestamp came
		// from currentTimeMillis.
		this.toastTime = 0L;
		if (this.toastView != null) {
			Logger.d(this.tag, "hideToast");
			final View view = this.toastView;
			Animation animation = AnimationUtils.loadAnimation(view.getContext(), AnimationIds.exit);
			animation.setDuration(500L);
			animation.setInterpolator(new LinearInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.INVISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			view.startAnimation(animation);
			// The field is cleared while the exit animation still runs; the view is left INVISIBLE
			// rather than removed, so the next hint reuses it.
			this.toastView = null;
		}
	}

	protected void hideProgress() {
		Logger.i(this.tag, "hideProgress");
		if (this.progressView != null) {
			this.hideProgressView();
		}
		// The dialog is dismissed even when a progress view exists, so either kind of indicator is
		// cleared.
		this.dismissProgressDialog();
	}

	protected void dismissProgressDialog() {
		if (this.progressDialog == null) {
			return;
		}
		this.progressDialog.cancel();
		// Clearing the field lets the next showProgressDialog create a new dialog.
		this.progressDialog = null;
	}

	protected void hideProgressView() {
		if (this.progressView == null) {
			return;
		}
		this.progressView.setVisibility(View.GONE);
	}

	protected boolean isPortrait() {
		Configuration configuration = this.getResources().getConfiguration();
		// 1 is Configuration.ORIENTATION_PORTRAIT.
		return configuration.orientation == 1;
	}

	protected boolean isProgressViewVisible() {
		return this.progressView != null && this.progressView.getVisibility() == View.VISIBLE;
	}

	public boolean isRestored() {
		return this.restored;
	}

	// Photo data has to be requested when none is loaded yet or the loaded one is no longer usable
	protected boolean requiresPhotoData() {
		// Returns false only when the data exists, is not disposed and already has a photo.
		PhotoData photoData = this.getPhotoData();
		if (photoData != null && !photoData.isDisposed()) {
			return photoData.photo == null;
		}
		return true;
	}

	public final void requestPhotoDataDefault() {
		int mask = 0;
		this.requestPhotoData(mask);
	}

	/**
	 * Progress is shown before the request; options is used as the request id, and the result goes
	 * through onPhotoRequestFinished to onPhotoDataLoaded, which hides progress.
	 */
	public void requestPhotoData(int options) {
		Logger.i(this.tag, "requestPhotoData");
		this.showProgress();
		int requestId = options;
		EraserEditorModel dataHolder = this.getDataHolder();
		boolean removeOriginal = this.getRequestOptions();
		dataHolder.eraseSky(requestId, removeOriginal, photo -> onPhotoRequestFinished(photo));
	}

	/**
	 * Because the view model is scoped to the activity, these assignments replace any callbacks
	 * set earlier, so the fragment that bound most recently receives them.
	 */
	protected void bindViewModel() {
		this.viewModel.saving.addListener(this.loadingHandler);
		this.viewModel.onError = this.errorHandler;
		this.viewModel.onSaved = this.landscapeUpdatedHandler;
		this.viewModel.onDoneClick = this.retryAction;
	}

	protected boolean useImmersiveMode() {
		return false;
	}

	protected void onPhotoFlowFinished() {
		this.hideProgress();
	}

	/**
	 * When the Storage Access Framework is available, the runtime permission step is skipped.
	 */
	protected void requestStorageOrPermission(boolean x) {
		if (StorageHolder.isSafAvailable()) {
			this.loadLandscapeIfStorageReady(x);
		} else {
			this.requestStoragePermission(x);
		}
	}

	/**
	 * Hook for subclasses; the base version only hides progress.
	 */
	public void onPhotoDataLoaded(PhotoData photoData) {
		Logger.i(this.tag, "onPhotoDataLoaded");
		this.hideProgress();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		this.activityResults.onActivityResult(requestCode, resultCode, intent, null);
	}

	@Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);
		// Requires a SkyEraserActivity host; the cast fails for any other activity.
		SkyEraserActivity activity = (SkyEraserActivity) this.requireActivity();
		this.progressView = activity.getProgressView();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Logger.d(this.tag, "onCreate: state=%s", bundle);
		// Scoped to the activity so that all fragments of the editor share one view model.
		this.viewModel = new ViewModelProvider(this.requireActivity()).get(EraserViewModel.class);
		this.bindViewModel();
		this.handler = new Handler();
		Bundle arguments = this.getArguments();
		if (arguments != null) {
			this.saveOnExit = arguments.getBoolean("arg_save_on_exit", false);
			this.finishOnExit = arguments.getBoolean("arg_finish_on_exit", false);
		}
		// Reads the marker written by onSaveInstanceState.
		this.restored = bundle != null && bundle.getBoolean("extra_restored", false);
		this.organizerController = new LandscapeMigrationController();
		this.organizerController.onProgressVisibilityChanged = visible -> handleProgressToggle(visible);
	}

	@Override
	public void onDestroy() {
		Logger.d(this.tag, "onDestroy");
		this.activityResults.release();
		this.organizerController.cancelMigration();
		this.organizerController = null;
		this.viewModel.saving.removeListener(this.loadingHandler);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Logger.d(this.tag, "onDestroyView");
		// Subclass cleanup runs first, then progress is hidden so that no dialog outlives the
		// view.
		this.recycle();
		this.hideProgress();
		super.onDestroyView();
	}

	@Override
	public void onHiddenChanged(boolean changed) {
		Logger.d(this.tag, "onHiddenChanged: hidden=%s", changed);
		super.onHiddenChanged(changed);
		if (changed) {
			this.viewModel.saving.removeListener(this.loadingHandler);
		}
		else {
			this.bindViewModel();
			this.updateActionBar();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionRequest pending = this.pendingPermission;
		if (pending != null) {
			if (AndroidAssertKt.contains(permissions, pending.permission) && pending.requestCode == requestCode) {
				int status = grantResults[0];
				boolean allowed = PackageManager.PERMISSION_GRANTED == status;
				pending.callback.onResult(allowed);
				this.pendingPermission = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.i(this.tag, "onResume");
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		Logger.d(this.tag, "onSaveInstanceState");
		super.onSaveInstanceState(bundle);
		// Lets a recreated instance tell in onCreate that it was restored.
		bundle.putBoolean("extra_restored", true);
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.i(this.tag, "onStart");
		this.updateActionBar();
	}

	@Override
	public void onStop() {
		Logger.i(this.tag, "onStop");
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		boolean hasExtraData = this.requiresPhotoData();
		Logger.i(this.tag, "onViewCreated: requiresPhotoData=%b", hasExtraData);
		// A fresh request starts eraseSky; otherwise the existing data is reported on the next
		// handler turn.
		if (hasExtraData) {
			this.requestPhotoDataDefault();
		}
		else {
			this.handler.post(() -> loadPhotoIfNeeded());
		}
		// With the default useImmersiveMode of false, immersive mode is switched off.
		WindowUtils.applyImmersiveMode(this.getActivity(), (ViewGroup) this.getActivity().getWindow().getDecorView(), this.useImmersiveMode(), false);
		this.setupToolbar();
	}

	/**
	 * Hook run from onDestroyView; the base version only logs.
	 */
	protected void recycle() {
		Logger.d(this.tag, "recycle");
	}

	public interface PermissionCallback {
		void onResult(boolean granted);
	}

	/**
	 * Hides the hint only if toastTime still equals the timestamp taken when this task was posted.
	 */
	private class HideToastTask implements Runnable {
		private long timestamp;

		private HideToastTask(long timestamp) {
			this.timestamp = timestamp;
		}

		public void run() {
			if (BasePhotoFragment.this.toastTime == this.timestamp) {
				if (BasePhotoFragment.this.toastView != null) {
					BasePhotoFragment.this.hideToast();
				}
			}
		}
	}

	/**
	 * Pairs the callback with the permission and request code that onRequestPermissionsResult must
	 * match.
	 */
	private class PermissionRequest {
		private BasePhotoFragment.PermissionCallback callback;
		private int requestCode;
		private final String permission;

		public PermissionRequest(int requestCode, BasePhotoFragment.PermissionCallback callback, String permission) {
			this.callback = callback;
			this.requestCode = requestCode;
			this.permission = permission;
		}
	}
}
