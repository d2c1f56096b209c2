package yo.skyeraser.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The hint strip of the photo screens (layout view_transient_notification, text in R.id.message).
 * The screen animates it in and hides it; a temporary hint lets taps through to the photo under
 * it, a pinned one holds them.
 */
public class TransientNotification extends FrameLayout {

    public TransientNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showTemporary() {
        setClickable(false);
        setVisibility(View.VISIBLE);
    }

    public void showPinned() {
        setClickable(true);
        setVisibility(View.VISIBLE);
    }
}
