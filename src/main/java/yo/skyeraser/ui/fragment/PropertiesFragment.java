/*
 * Edits a landscape's properties: name, description, photo source, author, web link and a
 * publishing permission switch. The form is filled from the data holder's landscape when the view
 * is created, and it is enabled or locked once photo data loads, which also picks the options
 * menu. The Done button, the forward or done menu item, and leaving through isBusy all save
 * through saveLandscapeInfo. That method validates the name, copies the manifest, writes trimmed
 * values and sets the shared dirty flag when something changed. A successful save then requests
 * storage, and onPhotoFlowFinished decides whether to cancel or step back.
 */
package yo.skyeraser.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.HashMap;
import java.util.Map;

import rs.core.CoreConfig;
import rs.core.service.Analytics;
import rs.core.locale.LocalizedStrings;

import yo.app.R;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeManifest;
import yo.lib.mp.model.landscape.LandscapeViewManifest;
import yo.os.resources.DimenIds;
import yo.os.resources.ItemIds;
import yo.os.resources.MenuIds;
import yo.skyeraser.colorkill.ColorKillUtils;
import yo.skyeraser.mp.core.PhotoData;
import yo.skyeraser.utils.EditTextUtils;

public class PropertiesFragment extends BasePhotoFragment implements View.OnClickListener {

	@Override
	public boolean getRequestOptions() {
		return true;
	}

	/**
	 * Set by isBusy when leaving the screen started a save; onPhotoFlowFinished reads it to choose
	 * how to close.
	 */
	private boolean savePending;

	private SwitchCompat legalSwitch;
	private ImageView thumbView;
	private TextView nameView;
	private TextView descriptionView;
	private TextView sourceView;
	private TextView authorView;
	private EditText urlView;
	private View thumbPlaceholder;

	/**
	 * Stays -1 until photo data loads, so the options menu stays empty until then.
	 */
	private int menuResId = -1;
	private Button okButton;

	public PropertiesFragment() {
		super("PropertiesFragment");
	}

	private void applyChanges() {
		PhotoData landscapeData = getPhotoData();
		if (landscapeData == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSkyEraserActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Dismisses the keyboard tied to the name field before saving and moving on.
		imm.hideSoftInputFromWindow(nameView.getWindowToken(), 0);

		if (getSkyEraserActivity().getDiscovery()) {
			Analytics.logEvent("dse_landscape_made", null);
		}
		LandscapeInfo landscapeInfo = getDataHolder().getLandscape().landscapeInfo;
		Map<String, String> parameters = new HashMap<>();
		parameters.put("result", landscapeInfo.getManifest().getDefaultView().getManifest().getWantSky() ? "landscape/sky" : "sky skipped");
		Analytics.logEvent("sky_eraser_result_sky", parameters);
		// A failed save means the name was empty; the error is already shown on that field, so the
		// flow stops here.
		if (!saveLandscapeInfo(landscapeInfo)) {
			return;
		}
		// The flag passed is true when no later step follows this screen.
		requestStorageOrPermission(!landscapeData.hasNextStep());
	}

	private void onPublishingChanged(CompoundButton button, boolean isChecked) {
		PhotoData photoData = getPhotoData();
		if (photoData == null) {
			return;
		}
		LandscapeManifest manifest = photoData.landscapeInfo.getManifest();
		// Ignoring an unchanged value keeps the programmatic setChecked in onPhotoDataLoaded from
		// marking the form dirty.
		if (isChecked == manifest.isPublishingAllowed()) {
			return;
		}
		manifest.setPublishingAllowed(isChecked);
		setDirty(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.landscape_properties_fragment, container, false);
	}

	@Override
	protected String getActionBarTitle() {
		return LocalizedStrings.translate("Properties");
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getSkyEraserActivity().getDiscovery()) {
			Analytics.logEvent("dse_properties", null);
		}
		thumbView = (ImageView) view.findViewById(R.id.thumb_preview);
		thumbPlaceholder = view.findViewById(R.id.thumb_preview_placeholder);
		nameView = (TextView) view.findViewById(R.id.landscape_name);
		nameView.setHint(LocalizedStrings.translate("Landscape name"));
		((TextView) view.findViewById(R.id.source_caption)).setText(LocalizedStrings.translate("Photo source"));
		authorView = (TextView) view.findViewById(R.id.author);
		authorView.setHint(LocalizedStrings.translate("Author"));
		sourceView = (TextView) view.findViewById(R.id.details);
		sourceView.setHint(LocalizedStrings.translate("Details"));
		urlView = (EditText) view.findViewById(R.id.www);
		urlView.setHint(LocalizedStrings.translate("www"));
		descriptionView = (TextView) view.findViewById(R.id.description);
		descriptionView.setHint(LocalizedStrings.translate("Description"));
		legalSwitch = (SwitchCompat) view.findViewById(R.id.landscape_legal_note_switch);
		legalSwitch.setText(LocalizedStrings.translate("I give my permission to include this landscape inside YoWindow collection"));
		legalSwitch.setOnCheckedChangeListener((button, isChecked) -> onPublishingChanged(button, isChecked));
		// The Done button is at the bottom of this fragment's layout. Its click listener is attached only in
		// onPhotoDataLoaded, so taps before loading do nothing.
		okButton = (Button) view.findViewById(R.id.button);
		okButton.setText(LocalizedStrings.getDoneLabel());


		// Fields are filled as soon as the view exists; whether they can be edited is decided
		// later in setFieldsEnabled.
		fillFields(getDataHolder().getLandscape().landscapeInfo);
	}

	@Override
	public boolean isBusy() {
		if (super.isBusy()) {
			return true;
		}
		// No save is attempted when data is missing, when another step follows, or when the data
		// is read-only.
		if (getPhotoData() == null || getPhotoData().hasNextStep()) {
			return false;
		}
		if (!getPhotoData().isEditable()) {
			return false;
		}
		LandscapeInfo info = getDataHolder().getLandscape().landscapeInfo;
		// Saving runs before isDirty is checked because saveLandscapeInfo is what compares the
		// fields with the stored manifest and sets the dirty flag.
		boolean ok = saveLandscapeInfo(info);
		// With save-on-exit, a valid and changed form starts the storage request and reports busy,
		// holding the exit until onPhotoFlowFinished. Otherwise the exit is blocked only when
		// validation failed on an empty name.
		if (isSaveOnExit() && ok && isDirty()) {
			savePending = true;
			requestStorageOrPermission(true);
			return true;
		}
		return !ok;
	}

	@Override
	protected void onPhotoFlowFinished() {
		// After a save started from isBusy, the screen either finishes or steps back; every other
		// completion cancels.
		if (isSaveOnExit() && savePending) {
			if (isFinishOnExit()) {
				getViewModel().cancel();
			} else {

				if (CoreConfig.debug) {
					throw new RuntimeException("Check this case");
				}
				getViewModel().back();
			}
		} else {
			getViewModel().cancel();
		}

		super.onPhotoFlowFinished();
	}

	@Override
	public void onPhotoDataLoaded(PhotoData landscapeData) {
		super.onPhotoDataLoaded(landscapeData);

		Resources resources = getResources();
		int imageSizePx = resources.getDimensionPixelSize(DimenIds.thumbnailSize);
		Bitmap bitmap = ColorKillUtils.createTintedPreview(landscapeData, imageSizePx);
		thumbView.setImageBitmap(bitmap);
		thumbPlaceholder.setVisibility(View.GONE);
		thumbView.setVisibility(View.VISIBLE);

		updateMenu();

		setFieldsEnabled(landscapeData);
		okButton.setOnClickListener(this);
		LandscapeManifest manifest = landscapeData.landscapeInfo.getManifest();
		legalSwitch.setChecked(manifest.isPublishingAllowed());
	}

	private void fillFields(LandscapeInfo info) {
		LandscapeManifest manifest = info.getManifest();
		LandscapeViewManifest defaultView = manifest.getDefaultView().getManifest();

		// An empty name switches the name field to its empty-state setup, while the other fields
		// keep their layout defaults.
		if (!TextUtils.isEmpty(manifest.getName())) {
			nameView.setText(manifest.getName());
			EditTextUtils.setupFilled((EditText) nameView);
		} else {
			EditTextUtils.setupEmpty((EditText) nameView);
		}
		if (!TextUtils.isEmpty(defaultView.getDescription())) {
			descriptionView.setText(defaultView.getDescription());
		}
		if (!TextUtils.isEmpty(defaultView.getPhotoSource())) {
			sourceView.setText(defaultView.getPhotoSource());
		}
		if (!TextUtils.isEmpty(defaultView.getPhotoAuthor())) {
			authorView.setText(defaultView.getPhotoAuthor());
		}
		if (!TextUtils.isEmpty(defaultView.getPhotoUrl())) {
			urlView.setText(defaultView.getPhotoUrl());
		}
	}

	private void updateChangedFlag(String name, String mutatedName) {
		// Once the flag is set, this method never clears it. Otherwise it sets the flag when the
		// values differ ignoring case, so renaming "park" to "Park" does not count as a change.
		if (isDirty()) return;
		setDirty(!mutatedName.equalsIgnoreCase(name));
	}

	private void setFieldsEnabled(PhotoData landscapeData) {
		boolean enabled = landscapeData.isEditable();
		nameView.setEnabled(enabled);
		descriptionView.setEnabled(enabled);
		legalSwitch.setEnabled(enabled);
		authorView.setEnabled(enabled);
		urlView.setEnabled(enabled);
		sourceView.setEnabled(enabled);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates nothing until updateMenu has chosen a resource.
		if (menuResId > 0) inflater.inflate(menuResId, menu);
	}

	private void updateMenu() {
		PhotoData landscapeData = getPhotoData();
		if (landscapeData == null) return;

		// A following step shows a forward action and the last step shows a done action; both lead
		// to applyChanges.
		if (getPhotoData().hasNextStep()) {
			menuResId = R.menu.sky_eraser_forward;
		} else {
			menuResId = MenuIds.done;
		}

		// Invalidating makes the system call onCreateOptionsMenu again, which picks up the new
		// menuResId.
		getSkyEraserActivity().invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.forward || itemId == ItemIds.done) {
			applyChanges();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Save entered info
	 * @return true - if info saved OK; false - check content
	 */
	private boolean saveLandscapeInfo(LandscapeInfo landscapeInfo) {
		String landscapeName = nameView.getText().toString();

		// Edits go into a copy, and the original manifest is replaced only after validation
		// passes. An empty name therefore leaves it unchanged, apart from the dirty flag.
		LandscapeManifest landscapeManifest = landscapeInfo.getManifest().copy();
		LandscapeViewManifest view = landscapeManifest.getDefaultView().getManifest();

		updateChangedFlag(landscapeManifest.getName(), landscapeName);
		landscapeManifest.setName(landscapeName);

		if (TextUtils.isEmpty(landscapeName)) {
			// The error text reuses the field's hint string.
			nameView.setError(LocalizedStrings.translate("Landscape name"));
			nameView.requestFocusFromTouch();
			return false;
		}

		// Missing text becomes an empty string, and every value is trimmed before it is compared
		// and stored.
		String description = (descriptionView.getText() == null) ? "" : descriptionView.getText().toString().trim();
		updateChangedFlag(view.getDescription(), description);
		view.setDescription(description);

		String photoSource = (sourceView.getText() == null) ? "" : sourceView.getText().toString().trim();
		updateChangedFlag(view.getPhotoSource(), photoSource);
		view.setPhotoSource(photoSource);

		String photoAuthor = (authorView.getText() == null) ? "" : authorView.getText().toString().trim();
		updateChangedFlag(view.getPhotoAuthor(), photoAuthor);
		view.setPhotoAuthor(photoAuthor);

		String url = (urlView.getText() == null) ? "" : urlView.getText().toString().trim();
		updateChangedFlag(view.getPhotoUrl(), url);
		view.setPhotoUrl(url);

		landscapeInfo.setManifest(landscapeManifest);

		landscapeInfo.apply();

		return true;
	}

	@Override
	public void onClick(View view) {
		// Only the Done button is handled.
		switch (view.getId()) {
			case R.id.button: {
				applyChanges();
				break;
			}
		}
	}
}
