/*
 * Lets the user turn a photo in quarter steps before the sky editor. The angle lives on the
 * manifest of the landscape's default view, and the photo view only mirrors it by rotating itself.
 * The Rotate button calls rotate, which steps the manifest and shows the new angle.
 * onPhotoDataLoaded sets the bitmap and shows the angle already stored. Next asks the view model
 * to move on from the ROTATE screen.
 */
package yo.skyeraser.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import rs.core.locale.LocalizedStrings;
import yo.app.R;
import yo.lib.mp.model.landscape.LandscapeViewManifest;
import yo.skyeraser.mp.core.PhotoData;
import yo.skyeraser.mp.viewmodel.EditorScreen;

/**
 * The sky eraser's first screen for a photo that lies on its side: each tap turns it a quarter to
 * the right (the landscape's default view keeps the rotation, which the editor applies); Next goes
 * on to the sky editor.
 */
public class RotateFragment extends BasePhotoFragment {
	private ImageView photoView;

	public RotateFragment() {
		super("RotateFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sky_eraser_rotate_fragment, container, false);
		this.photoView = view.findViewById(R.id.photo);
		Button rotateButton = view.findViewById(R.id.right_button);
		rotateButton.setText(LocalizedStrings.translate("Rotate"));
		rotateButton.setOnClickListener(v -> rotate());
		Button nextButton = view.findViewById(R.id.button);
		nextButton.setText(LocalizedStrings.translate("Next"));
		nextButton.setOnClickListener(v -> getViewModel().navigateForward(EditorScreen.ROTATE));
		return view;
	}

	private void rotate() {
		PhotoData photoData = getPhotoData();
		// Taps before the photo data has loaded do nothing.
		if (photoData == null || photoData.landscapeInfo == null) {
			return;
		}
		LandscapeViewManifest view = photoData.landscapeInfo.getDefaultView().getManifest();
		// Steps by 90 and wraps, so 270 becomes 360 % 360 = 0, and an angle starting at 0 cycles
		// through 0, 90, 180 and 270.
		view.setRotation((view.getRotation() + 90) % 360);
		showRotation(view.getRotation());
	}

	private void showRotation(float rotation) {
		// Turns the view only; the bitmap stays as loaded.
		this.photoView.setRotation(rotation);
	}

	@Override
	public void onPhotoDataLoaded(PhotoData photoData) {
		this.photoView.setImageBitmap(photoData.photo);
		// A manifest that already holds a rotation shows the photo turned from the start.
		showRotation(photoData.landscapeInfo.getDefaultView().getManifest().getRotation());
		super.onPhotoDataLoaded(photoData);
	}

	@Override
	protected String getActionBarTitle() {
		return LocalizedStrings.translate("Rotate");
	}

	@Override
	public boolean getRequestOptions() {
		return false;
	}
}
