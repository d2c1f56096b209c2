package yo.skyeraser.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * Shows the sky eraser's result: the photo as edited, its erased sky left open over a plain sky
 * colour. Back returns to the editor.
 */
public class PreviewFragment extends Fragment {
    /** What the screen shows (the "preview_mode" argument); the edited photo only. */
    public enum Mode {
        MODE_PREVIEW
    }

    private static final int SKY_COLOR = 0xff4fc3f7;

    private Bitmap photo;
    private ImageView imageView;

    public void updatePhoto(Bitmap photo) {
        this.photo = photo;
        if (this.imageView != null) {
            this.imageView.setImageBitmap(photo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.imageView = new ImageView(inflater.getContext());
        this.imageView.setBackgroundColor(SKY_COLOR);
        this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.imageView.setClickable(true);
        if (this.photo != null) {
            this.imageView.setImageBitmap(this.photo);
        }
        return this.imageView;
    }

    @Override
    public void onDestroyView() {
        this.imageView = null;
        super.onDestroyView();
    }
}
