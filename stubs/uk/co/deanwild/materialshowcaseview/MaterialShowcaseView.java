// Stand-in for MaterialShowcaseView (not the library): a dimmed layer over the whole window that
// leaves its target clear and shows its text below the target (above it when the target sits in
// the lower half). A tap anywhere dismisses it.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private final Paint dimPaint = new Paint();
    private final Path dimPath = new Path();
    private final int[] targetBounds = new int[4];
    private final TextView contentView;
    private View target;
    private IShowcaseListener listener;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        dimPaint.setColor(Color.argb(0xDD, 0, 0, 0));
        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        contentView.setPadding(padding, padding, padding, padding);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(v -> hide());
    }

    public void setTarget(View target) {
        this.target = target;
    }

    public void setContentText(CharSequence text) {
        contentView.setText(text);
    }

    public void setListener(IShowcaseListener listener) {
        this.listener = listener;
    }

    /** Lays the showcase over the activity's window; true once it shows. */
    public boolean show(Activity activity) {
        if (getParent() != null) return false;
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) listener.onShowcaseDisplayed(this);
        return true;
    }

    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) return;
        // The stub removes the view at once, where the library first fades it out when animations
        // are enabled.
        parent.removeView(this);
        if (listener != null) listener.onShowcaseDismissed(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (target == null) return;
        int[] at = new int[2];
        int[] own = new int[2];
        target.getLocationInWindow(at);
        getLocationInWindow(own);
        targetBounds[0] = at[0] - own[0];
        targetBounds[1] = at[1] - own[1];
        targetBounds[2] = targetBounds[0] + target.getWidth();
        targetBounds[3] = targetBounds[1] + target.getHeight();
        boolean targetLow = targetBounds[1] + targetBounds[3] > bottom - top;
        int textTop = targetLow ? targetBounds[1] - contentView.getHeight() : targetBounds[3];
        contentView.layout(0, textTop, right - left, textTop + contentView.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        dimPath.reset();
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (target != null) {
            // The stub cuts the target's plain bounding rectangle out of the dim layer, where the
            // library cuts a circle by default.
            dimPath.addRect(targetBounds[0], targetBounds[1], targetBounds[2], targetBounds[3], Path.Direction.CW);
        }
        canvas.drawPath(dimPath, dimPaint);
    }
}
